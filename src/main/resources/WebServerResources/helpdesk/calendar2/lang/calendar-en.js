/* The calendar's language (names from the browser): calendar-en.js */
Calendar.lang = 'en';
