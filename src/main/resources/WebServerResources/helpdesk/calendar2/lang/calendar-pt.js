/* The calendar's language (names from the browser): calendar-pt.js */
Calendar.lang = 'pt';
