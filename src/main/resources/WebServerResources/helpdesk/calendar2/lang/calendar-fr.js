/* The calendar's language (names from the browser): calendar-fr.js */
Calendar.lang = 'fr';
