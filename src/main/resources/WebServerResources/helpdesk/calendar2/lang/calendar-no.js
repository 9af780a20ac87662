/* The calendar's language (names from the browser): calendar-no.js */
Calendar.lang = 'no';
