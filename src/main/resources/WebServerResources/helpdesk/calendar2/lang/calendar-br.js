/* The calendar's language (names from the browser): calendar-br.js */
Calendar.lang = 'br';
