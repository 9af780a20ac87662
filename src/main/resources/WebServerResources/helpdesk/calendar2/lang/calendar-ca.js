/* The calendar's language (names from the browser): calendar-ca.js */
Calendar.lang = 'ca';
