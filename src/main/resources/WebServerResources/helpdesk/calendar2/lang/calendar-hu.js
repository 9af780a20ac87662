/* The calendar's language (names from the browser): calendar-hu.js */
Calendar.lang = 'hu';
