/* The calendar's language (names from the browser): calendar-du.js */
Calendar.lang = 'nl';
