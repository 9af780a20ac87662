/* The calendar's language (names from the browser): calendar-it.js */
Calendar.lang = 'it';
