/* The calendar's language (names from the browser): calendar-lv.js */
Calendar.lang = 'lv';
