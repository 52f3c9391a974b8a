/*
 * Handles the pay type list reply for a PayController: it acts only while loadingFlag is set and
 * clears it, so it runs once per load, then clears the loading popup and fills typeLst with one
 * item per ItemGroup before opening the type choice page.
 */
package unnamed;

import java.util.Vector;

final class TypeListCallback implements ResultListener {
	
	private PayController page;
	
	TypeListCallback(PayController page) {
		this.page = page;
	}

	public final void onResult(Message msg) {
		if (!this.page.loadingFlag)
			return;
		this.page.loadingFlag = false;
		PayController.clearLoadingPopup(this.page);
		if (!msg.success) {
			Display2.showMessage(msg.message);
			return;
		}
		int i = 0;
		if (this.page.payTypeGroup != null)
			i = this.page.payTypeGroup.count;
		PageModel pagemodel = this.page.pageModel;
		Vector vector = (Vector) msg.data;
		int j = i;
		pagemodel.clearList("typeLst");
		if (vector != null) {
			for (int k = 0; k < vector.size(); k++) {
				ItemGroup itemgroup = (ItemGroup) vector.elementAt(k);
			    TypeItem pt = new TypeItem();
				pt.name = itemgroup.title;
				pt.typeId = itemgroup.count;
				// Checked when the count matches the current group; with no current group (0) the
				// first item is checked, and the first is always focused.
				pt.checked = (j == itemgroup.count) ? "true" : "false";
				pt.focused = (k == 0) ? "true" : "false";
				if (j == 0 && k == 0)
					pt.checked = "true";
				pagemodel.addItem("typeLst", pt);
			}
			pagemodel.notifyChanged("typeLst");
		}
		Item2 win = Display2.showPage("/xml/pay/payTypeChoose.xml", this.page.pageModel);
		win.show();
		win.activate();
	}

}
