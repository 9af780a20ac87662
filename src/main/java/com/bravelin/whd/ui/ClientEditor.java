package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

/**
 * The tech interface opened on its Clients tab: the page that long-running client jobs (LDAP
 * synchronisation) and a cancelled database update return to. Its template is Menubar's.
 */
public class ClientEditor extends Menubar {

	public ClientEditor(WOContext context) {
		super(context);
		selectedTabIndex = CLIENTS_INDEX;
	}
}
