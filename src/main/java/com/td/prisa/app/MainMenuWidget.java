/*
 * Supplies this app's layouts to the library main menu: the main layout and the layout for each
 * list item.
 */
package com.td.prisa.app;

import com.td.prisa.R;

public final class MainMenuWidget extends com.brivalor.widget.MainMenuWidget
{
	@Override
	protected int getMainLayoutResId()
	{
		return R.layout.prisaapp_mainmenu;
	}

	@Override
	protected int getWidgetListItemLayout()
	{
		return R.layout.prisaapp_mainmenu_list_item;
	}
}
