/* The calendar's language (names from the browser): calendar-zh-traditional.js */
Calendar.lang = 'zh-TW';
