/* The calendar's language (names from the browser): calendar-cs.js */
Calendar.lang = 'cs';
