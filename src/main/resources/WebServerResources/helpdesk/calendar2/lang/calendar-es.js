/* The calendar's language (names from the browser): calendar-es.js */
Calendar.lang = 'es';
