/* The calendar's language (names from the browser): calendar-sv.js */
Calendar.lang = 'sv';
