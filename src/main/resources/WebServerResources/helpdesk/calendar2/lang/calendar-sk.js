/* The calendar's language (names from the browser): calendar-sk.js */
Calendar.lang = 'sk';
