/* The calendar's language (names from the browser): calendar-pl.js */
Calendar.lang = 'pl';
