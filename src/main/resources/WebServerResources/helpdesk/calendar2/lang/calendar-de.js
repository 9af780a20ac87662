/* The calendar's language (names from the browser): calendar-de.js */
Calendar.lang = 'de';
