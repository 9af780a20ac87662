/*
 * Renders wrapped content as a link that opens the reservation date selector as a new page,
 * passing this component's bindings on to it. selectReservationTime builds the page and hands over
 * the editing context before the reservation, since the page needs its nested context in place
 * before it adopts the reservation. The other members report whether any content is wrapped and
 * supply a checkbox CSS class with an empty default.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetReservation;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class ReservationDateSelectorLink extends MDSContentWrappingComponent {

  protected static Logger _logger = LoggerUtils.getLogger(ReservationDateSelectorLink.class);

  /**
   * Binding names read in selectReservationTime and assetCheckboxClass.
   */
  public static final String DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  public static final String ASSET_RESERVATION_KEY = "assetReservation";
  public static final String EC_KEY = "ec";
  public static final String VALIDATE_AND_SAVE_CHANGES_KEY = "validateAndSaveChanges";
  public static final String CALLBACK_FUNCTION_NAME_KEY = "callbackFunctionName";
  public static final String IS_CLIENT_INTERFACE_KEY = "isClientInterface";
  public static final String ALLOW_RESERVATION_DETAIL_EDITING_KEY = "allowReservationDetailEditing";
  public static final String HIDE_CLIENT_SELECTOR_KEY = "hideClientSelector";
  public static final String HIDE_CHECKOUT_BUTTON_KEY = "hideCheckoutButton";
  public static final String ASSET_CHECKBOX_CLASS_KEY = "assetCheckboxClass";

  public ReservationDateSelectorLink(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse(WOResponse response, WOContext context) {
    super.appendToResponse(response, context);
  }

  public WOActionResults selectReservationTime() {
    ReservationDateSelector nextPage = pageWithName(ReservationDateSelector.class);
    // This call must come before setAssetReservation, which inserts the reservation into, or takes
    // its local instance in, the nested context created here.
    nextPage.setParentEc((EOEditingContext) valueForBinding(EC_KEY));
    nextPage.setDialogMessageObject((DialogMessage) valueForBinding(DIALOG_MESSAGE_OBJECT_KEY));
    // When the binding is unset, the page does not validate and save on its own.
    nextPage.setValidateAndSaveChanges(booleanValueForBinding(VALIDATE_AND_SAVE_CHANGES_KEY, /* default */ false));
    nextPage.setAssetReservation((AssetReservation) valueForBinding(ASSET_RESERVATION_KEY));
    nextPage.setJsCallbackFunctionName(stringValueForBinding(CALLBACK_FUNCTION_NAME_KEY));
    nextPage.setIsClientInterface(booleanValueForBinding(IS_CLIENT_INTERFACE_KEY));
    nextPage.setHideClientSelector(booleanValueForBinding(HIDE_CLIENT_SELECTOR_KEY));
    nextPage.setHideCheckoutButton(booleanValueForBinding(HIDE_CHECKOUT_BUTTON_KEY));
    nextPage.setAllowReservationDetailEditing(booleanValueForBinding(ALLOW_RESERVATION_DETAIL_EDITING_KEY));

    return nextPage;
  }

  public boolean hasContent() {
    String componentContent = null;

    try {
      // A content string that cannot be used is logged and treated as empty, so the method returns
      // false.
      componentContent = componentContentString();
    } catch (ContentNotUsableStringException e) {
      // we'll handle this below
      _logger.warn("Unable to retrieve component content.", e);
    }

    return !MDSUtils.isEmptyOrNullString(componentContent);
  }

  public String assetCheckboxClass() {
    // Returns an empty string when the binding is unset.
    return stringValueForBinding(ASSET_CHECKBOX_CLASS_KEY, "");
  }

}
