/* The calendar's language (names from the browser): calendar-tr.js */
Calendar.lang = 'tr';
