/*
 * Supplies the Selphi drawer and state-graph resource to the base widget class. getDrawer builds a
 * Drawer on the first call and returns that cached instance afterwards, so the arguments of later
 * calls are ignored.
 */
package com.zaldedor.selphi;

import android.content.Context;

import com.zaldedor.fphiwidgetcore.FPhiWidgetAndroid;
import com.zaldedor.fphiwidgetcore.FPhiWidgetDrawerAbstract;
import com.zaldedor.fphiwidgetcore.WidgetLivenessMode;
import com.zaldedor.fphiwidgetcore.WidgetMode;
import com.zaldedor.fphiwidgetcore.WidgetResourceManager;

public class Widget extends FPhiWidgetAndroid {
	/// Attributes
	FPhiWidgetDrawerAbstract drawer = null;

	@Override
	protected FPhiWidgetDrawerAbstract getDrawer(WidgetResourceManager wResourceManager, WidgetMode widgetMode, WidgetLivenessMode livenessMode, boolean QRFlag, boolean tutorialFlag) {
		if(drawer == null) {
			drawer = new Drawer(wResourceManager, widgetMode, livenessMode, QRFlag, tutorialFlag);
		}
		return drawer;
	}

    @Override
    protected int getGraphResourceId(Context context){
        // Resolved by name at runtime; getIdentifier returns 0 if the app package has no raw
        // resource named "graph_selphi".
        return context.getResources().getIdentifier("graph_selphi", "raw",
                context.getPackageName());
    }
}
