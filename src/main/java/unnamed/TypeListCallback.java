package unnamed;

import java.util.Vector;

final class TypeListCallback implements ResultCallback {
	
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
			tobBar.showTip(msg.description);
			return;
		}
		int i = 0;
		if (this.page.payTypeGroup != null)
			i = this.page.payTypeGroup.id;
		PageModel pagemodel = this.page.pageModel;
		Vector vector = (Vector) msg.result;
		int j = i;
		pagemodel.clearList("typeLst");
		if (vector != null) {
			for (int k = 0; k < vector.size(); k++) {
				ItemGroup itemgroup = (ItemGroup) vector.elementAt(k);
			    TypeItem pt = new TypeItem();
				pt.label = itemgroup.label;
				pt.id = itemgroup.id;
				pt.selected = (j == itemgroup.id) ? "true" : "false";
				pt.first = (k == 0) ? "true" : "false";
				if (j == 0 && k == 0)
					pt.selected = "true";
				pagemodel.addItem("typeLst", pt);
			}
			pagemodel.notifyChanged("typeLst");
		}
		Form2 win = tobBar.openForm("/xml/pay/payTypeChoose.xml", this.page.pageModel);
		win.show();
		win.activate();
	}

}
