/* The calendar's language (names from the browser): calendar-fi.js */
Calendar.lang = 'fi';
