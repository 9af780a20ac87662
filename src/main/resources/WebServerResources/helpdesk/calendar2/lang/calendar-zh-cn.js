/* The calendar's language (names from the browser): calendar-zh-cn.js */
Calendar.lang = 'zh-CN';
