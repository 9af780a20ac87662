/*
 * Lists the ways a value can be shown or entered, each tied to a fixed integer code for storage,
 * and maps a stored code back to its style. The predicate methods test for one style each, or
 * group styles: popups, checkboxes and radio buttons form the options group, and these together
 * with plain text are the styles stored as text.
 */
package com.bravelin.whd.ui;

public enum DisplayStyle {

    TEXT(Types.TEXT_INT),
    CHECKBOX(Types.CHECKBOX_INT),
    RADIO_BUTTON(Types.RADIO_BUTTON_INT),
    POPUP(Types.POPUP_INT),
    NUMBER(Types.NUMBER_INT),
    CURRENCY(Types.CURRENCY_INT),
    DATE(Types.DATE_INT),
    DATE_TIME(Types.DATE_TIME_INT),
    TIME_PERIOD(Types.TIME_PERIOD_INT);


    /**
     * The integer code kept for this style; styleForStoredValue turns the same code back into the
     * constant.
     */
    public Integer storableValue = null;

    DisplayStyle(Integer storableValue){
        this.storableValue = storableValue;
    }


    public boolean isTextType() {
        return this == TEXT;
    }
    public boolean isNumberType() {
        return this == NUMBER;
    }
    public boolean isCurrencyType() {
        return this == CURRENCY;
    }
    public boolean isDateType() {
        return this == DATE;
    }
    public boolean isDateTimeType() {
        return this == DATE_TIME;
    }
    public boolean isTimePeriodType() {
        return this == TIME_PERIOD;
    }
    public boolean isPopupType() {
        return this == POPUP;
    }
    public boolean isCheckBoxType() {
        return this == CHECKBOX;
    }
    public boolean isRadioBtnType() {
        return this == RADIO_BUTTON;
    }

    /**
     * True for POPUP, CHECKBOX and RADIO_BUTTON only.
     */
    public boolean isOptionsType() {
        return (this.isPopupType() ||
                this.isCheckBoxType() ||
                this.isRadioBtnType());
    }

    /**
     * For example TEXT and POPUP give true, while NUMBER, CURRENCY and the date styles give false.
     */
    public boolean isStoredAsText() {
        return this.isTextType() || this.isOptionsType();
    }


    /**
     * Returns Boolean false for every constant, whatever the style.
     */
    public Object defaultEmptyValue(){
        return false;
    }


    /**
     * A null argument or an unknown code gives null; the code is taken with intValue, so 5.7 is
     * cut to 5 and maps to CURRENCY.
     */
    public static DisplayStyle styleForStoredValue(Number storedValue) {
        if (storedValue == null) return null;
        DisplayStyle style = null;

        switch (storedValue.intValue()){
            case Types.TEXT_INT:
                style = TEXT;
                break;
            case Types.CHECKBOX_INT:
                style = CHECKBOX;
                break;
            case Types.RADIO_BUTTON_INT:
                style = RADIO_BUTTON;
                break;
            case Types.POPUP_INT:
                style = POPUP;
                break;
            case Types.NUMBER_INT:
                style = NUMBER;
                break;
            case Types.CURRENCY_INT:
                style = CURRENCY;
                break;
            case Types.DATE_INT:
                style = DATE;
                break;
            case Types.DATE_TIME_INT:
                style = DATE_TIME;
                break;
            case Types.TIME_PERIOD_INT:
                style = TIME_PERIOD;
                break;
            default:
                style = null;
                break;
        }

        return style;
    }

    /**
     * Held as compile-time constants so they can serve both as constructor arguments of the
     * constants above and as switch case labels.
     */
    private static interface Types {
        public static final int TEXT_INT = 0;
        public static final int CHECKBOX_INT = 1;
        public static final int RADIO_BUTTON_INT = 2;
        public static final int POPUP_INT = 3;
        public static final int NUMBER_INT = 4;
        public static final int CURRENCY_INT = 5;
        public static final int DATE_INT = 6;
        public static final int DATE_TIME_INT = 7;
        public static final int TIME_PERIOD_INT = 8;
    }

}//end DisplayStyle
