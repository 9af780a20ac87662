/* The calendar's language (names from the browser): calendar-ja.js */
Calendar.lang = 'ja';
