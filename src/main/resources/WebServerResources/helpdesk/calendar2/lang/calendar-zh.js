/* The calendar's language (names from the browser): calendar-zh.js */
Calendar.lang = 'zh';
