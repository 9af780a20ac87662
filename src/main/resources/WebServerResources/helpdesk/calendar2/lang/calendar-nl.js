/* The calendar's language (names from the browser): calendar-nl.js */
Calendar.lang = 'nl';
