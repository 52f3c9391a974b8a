/*
 * Drives the ordinary payment pages. onShow shows the type list and requests it from CachedList
 * through a TypeListCallback. chooseType selects the ItemGroup for a type and either loads its
 * single way directly or shows the list of ways. loadPayWay gets the chosen way's PayWayDetail
 * from PayWayDetailDao, or from the server when missing or stale, and reports through
 * CardInfoCallback. The payCard and payUPoint actions send requests whose callbacks read and write
 * this controller's package-private fields; payInProgress is set at send time and cleared by
 * cancelPay so later replies are dropped.
 */
package unnamed;

import java.util.Vector;

/**
 * 普通充值流程<br>
 * <br>
 * 窗口切换说明: <br>
 * <ol>
 * <li>充值分类(选一个) > 充值方式(选一个) > 充值表单</li>
 * <li>充值分类(选一个) > 直接进入充值表单 (如果充值分类下的充值方式只有一项)</li>
 * </ol>
 */
public final class PayController implements PageHandler {

    /** 充值分类页结点 */
    PayPageModel pageModel = null;

    /**
     * Model for the pay form and both success pages. CardPayCallback detaches its dependents after
     * a card payment succeeds.
     */
    PayFormModel payFormModel = null;

    /**
     * Backs the way list (wayLst) and is linked to payFormModel through setFormModel.
     */
    WayChooseModel wayChooseModel = null;

    PayWayModel payWayModel = null;

    AmountModel amountModel = null;

    /** 加载中或正在提交充值信息弹框 */
    private PopupBox loadingPopup = null;

    /** 当前页是否正在读取服务器数据中 */
    boolean loadingFlag = false;

    /** 当前分类下的组选择框 */
    ItemGroup payTypeGroup = null;

    /** 当前选中的选择 */
    Selection selectedWay = null;

    /**
     * 0 means no way has been chosen yet; showWayChoosePage then pre-checks the first way.
     */
    int selectedWayId = 0;

    /** 当前选中充值方式 */
    PayWayDetail payConfig = null;

    /**
     * Upper limit for U-point amounts in submitUPoint.
     */
    int balance = 0;

    /**
     * Set by the pay callbacks on success and delivered by the bak action; it stays null if no
     * payment succeeded.
     */
    PayResult lastPayResult = null;

    /** 充值是否进行中 */
    boolean payInProgress = false;

    /**
     * Opened by chooseAmountPopup; the chooseAmount action closes it, so the popup must be shown
     * first.
     */
    private PopupBox amountPopup = null;

    public PayController() {
        pageModel = new PayPageModel();
        payFormModel = new PayFormModel();
        wayChooseModel = new WayChooseModel();
        payWayModel = new PayWayModel();
        amountModel = new AmountModel();
    }

    public final boolean invoke(Object action, Object[] args) {
        if (action.equals("bak")) {
            // Copied to a local before the page is removed; onHide sets lastPayResult to null.
            PayResult result = lastPayResult;
            Display2.getCurrent().removePage(this);
            AppContext.getContext().deliver(Message.ok(result));
            return false;
        }
        // 点击取消
        else if (action.equals("cancelLoading")) {
            loadingPopup.close();
            return false;
        }
        // 点击指定充值分类
        else if (action.equals("chooseType")) {
            if (args != null && args.length == 1 && args[0] != null) {
                ListEntry typeItem = (ListEntry) args[0];
                // The entry's index string is the type id; a non-numeric index throws
                // NumberFormatException.
                int typeId = Integer.valueOf(typeItem.getIndex()).intValue();
                payTypeGroup = CachedList.findByType(typeId);
                if (payTypeGroup == null || payTypeGroup.items == null || payTypeGroup.items.size() == 0) {
                    Display2.showMessage("充值方式数据为空,请稍候再试~");
                    return false;
                }

                // 置为已选
                int groupId = payTypeGroup.count;
                NodeList typeList = pageModel.getList("typeLst");
                if (typeList != null) {
                    for (TypeItem entry = (TypeItem) typeList.first; entry != null; entry = (TypeItem) entry.next()) {
                        entry.checked = entry.typeId == groupId ? "true" : "false";
                        // defaultChecked follows checked, so the chosen type stays marked when the
                        // list is redrawn.
                        entry.defaultChecked = entry.checked;
                    }
                    pageModel.refresh("typeLst");
                }

                Vector ways = payTypeGroup.items;
                // 充值方式只有一条，直接进入充值表单页
                if (ways.size() == 1) {
                    selectedWay = (Selection) ways.elementAt(0);
                    selectedWayId = selectedWay.id;
                    loadPayWay();
                }
                // 充值方式有多条
                else {
                    showWayChoosePage(ways);
                }
            }
            return false;
        }
        // 选中某充值方式并提交
        else if (action.equals("chooseWay")) {
            // The id from the list entry is looked up in payTypeGroup, which chooseType must have
            // set.
            if (args.length <= 0 || args[0] == null) {
                return false;
            }
            ListEntry item = (ListEntry) args[0];
            String str = item.getIndex();
            selectedWayId = Integer.valueOf(str).intValue();
            Selection way = null;
            if (payTypeGroup.items != null) {
                for (int i = 0; i < payTypeGroup.items.size(); i++) {
                    Selection candidate = (Selection) payTypeGroup.items.elementAt(i);
                    if (candidate.id == selectedWayId) {
                        way = candidate;
                        break;
                    }
                }
            }
            selectedWay = way;
            payFormModel.payWayName = selectedWay.name;
            loadPayWay();
            return false;
        }
        // 从充值方式页回退到支付方式选择栏
        else if (action.equals("bakTypeChoosePage")) {
            Item2 page = Display2.showPage("/xml/pay/payTypeChoose.xml", pageModel);
            page.show();
            page.repaint();
            return false;
        }
        // 从充值表单页回退到充值方式页
        else if (action.equals("bakToWayChoosePage")) {
            // Rebuilds the way list from the group chosen last, keeping the current selectedWayId
            // checked.
            showWayChoosePage(payTypeGroup.items);
            return false;
        }
        // 提交充值卡支付
        else if (action.equals("payCard")) {
            if (args.length != 3) {
                return false;
            }
            String cardNo = (String) args[0];
            String password = (String) args[1];
            String amountStr = (String) args[2];
            // Only null is rejected here; submitCard applies the length rules from payConfig.
            if (cardNo == null) {
                Display2.showMessage("卡号不能为空,请重新输入");
                return false;
            }
            if (password == null) {
                Display2.showMessage("密码不能为空,请重新输入");
                return false;
            }
            if (amountStr == null) {
                Display2.showMessage("金额不能为空,请重新输入");
                return false;
            }
            submitCard(cardNo, password, amountStr);
            return false;
        }
        // 提交U点支付
        else if (action.equals("payUPoint")) {
            if (args.length != 2) {
                return false;
            }
            String pointsFromInput = (String) args[0];
            // The typed amount wins; an empty field falls back to the second argument, so "" and
            // "100" submit "100".
            if (pointsFromInput.length() == 0) {
                pointsFromInput = (String) args[1];
            }
            submitUPoint(pointsFromInput);
            return false;
        } else if (action.equals("cancelPay")) {
            // Clears payInProgress so both pay callbacks discard any reply that arrives later.
            // Nothing here stops the request.
            payInProgress = false;
            return false;
        } else if (action.equals("chooseAmountPopup")) {
            amountPopup = Display2.showPopup("/xml/pay/payInputAmountChoice.xml", amountModel);
            return false;
        } else if (action.equals("chooseAmount")) {
            //关闭弹框
            amountPopup.close();
            if (args.length > 0 && args[0] != null) {
                String choosedAmount = (String) args[0];
                payFormModel.setAmount(choosedAmount);
            }

            return false;
        }
        return false;
    }

    /**
     * 提交U点支付请求
     * 
     * @param puPointAmount u点数量
     */
    final void submitUPoint(String puPointAmount) {
        if (puPointAmount == null || puPointAmount.length() == 0) {
            Display2.showMessage("请输入或从列表选择有效的U点数");
            return;
        }

        // parseInt throws on input such as "12a". The amount must then fall in 1..balance: with a
        // balance of 50, "50" is sent and "51" is refused.
        int p = Integer.parseInt(puPointAmount);

        if (p <= 0) {
            Display2.showMessage("您输入的U点数小于1，请输入或从列表选择有效的U点数");
            return;
        }

        if (p > this.balance) {
            Display2.showMessage("您输入的U点数超出余额，请输入或从列表选择有效的U点数");
            return;
        }
        this.loadingPopup = Display2.showLoading("充值中,请稍候...", 128,
                null, "cancelPay");
        // Set before the request is sent, so a reply arriving at any point afterwards passes the
        // callback's check.
        payInProgress = true;
        PayCtrl.uPointPay(puPointAmount, selectedWay.value, new UPointPayCallback(this, puPointAmount));
    }

    /**
     * 提交充值卡支付请求
     * 
     * @param cardNo 卡号
     * @param password 卡密码
     */
    final void submitCard(String cardNo, String password, String amount) {
        // Both lengths must appear among the chosen way's allowed widths, boxed as Integer for
        // contains. With widths {15, 17}, a 15-character card number passes and a 16-character one
        // is refused.
        if (!payConfig.firstConstraint.widths.contains(new Integer(cardNo.length()))) {
            Display2.showMessage("充值卡卡号不正确，请您核对后重新输入");
            return;
        }
        if (!payConfig.secondConstraint.widths.contains(new Integer(password.length()))) {
            Display2.showMessage("充值卡密码不正确，请您核对后重新输入");
            return;
        }
        this.loadingPopup = Display2.showLoading("充值中,请稍候...", 128,
                null, "cancelPay");
        this.payInProgress = true;
        // The callback keeps the inputs so that a retry after a pay-triggered login can resubmit
        // the same values.
        PayCtrl.cardPay(cardNo, password, selectedWay.id, amount, new CardPayCallback(this, amount, cardNo, password));
    }

    /**
     * 显示选择充值方式页
     * 
     * @param ways CachedList中存储的充值方式
     */
    private void showWayChoosePage(Vector ways) {
        // The list is cleared and rebuilt on every call, so returning to this page never
        // duplicates ways.
        wayChooseModel.clear("wayLst");
        if (ways != null) {
            for (int i = 0; i < ways.size(); i++) {
                Selection sel = (Selection) ways.elementAt(i);
                WayItem item = new WayItem();
                item.wayName = sel.name;
                item.wayId = sel.id;
                // The previously chosen way stays checked when the list is shown again.
                item.checked = selectedWayId == sel.id ? "true" : "false";
                //尚未选过充值方式时第一项默认为true
                if (selectedWayId == 0 && i == 0) {
                    item.checked = "true";
                }

                wayChooseModel.add("wayLst", item);
            }
            wayChooseModel.refresh("wayLst");
        }
        // Links the form model to the way page model before the page is shown.
        wayChooseModel.setFormModel(payFormModel);
        Item2 page = Display2.showPage("/xml/pay/payWayChoose.xml", wayChooseModel);
        page.show();
        page.repaint();
    }

    /**
     * 载入指定充值方式的配置，首先尝试从缓存读取，如果未取到或已过期，则从服务器读取
     */
    final void loadPayWay() {
        loadingPopup = Display2.showLoading(Display2.getText("LOADING_MSG"), 128, null, "cancelInput");
        Selection way = selectedWay;
        ResultListener callback = new CardInfoCallback(this);

        payWayModel.payWayName = way.name;
        payWayModel.refresh("payWayName");

        if (way == null) {
            callback.onResult(Message.fail());
            return;
        }
        // A cached config is used only if StrUtil.timeDiff(way.description, config.remark) is 0 or
        // less. Otherwise PayWayCallback wraps the same CardInfoCallback, so both paths end in one
        // handler.
        PayWayDetail config = PayWayDetailDao.getById(way.id);
        // 如果获得配置,并且时间不超过
        if (config != null && StrUtil.timeDiff(way.description, config.remark) <= 0) {
            callback.onResult(Message.ok(config));
        }
        // 未获取到配置
        else {
            PayCtrl.getPayWayList(way.id, new PayWayCallback(callback, way));
        }
    }

    public final void onShow() {
        // Refreshes the account shown on the form from the current LoginHistoryDao.lock.
        fillUcid();

        payFormModel.gameName = LoginHistoryDao.lock.gameName;
        payFormModel.refresh("valGameName");

        payFormModel.showContinue = AppContext.getContext().session.canContinue ? "true" : "false";
        payFormModel.refresh("showContinue");

        // 进入充值流程，拉取数据
        pageModel.setFormModel(payFormModel);
        // The type page is shown before its data arrives; TypeListCallback receives the list while
        // the loading popup is up.
        Item2 page = Display2.showPage("/xml/pay/payTypeChoose.xml", pageModel);
        page.show();
        page.repaint();
        loadingPopup = Display2.showLoading("加载充值类型中,请稍候...", 128,
                null, "cancelLoading");
        loadingFlag = true;
        CachedList.requestList(new TypeListCallback(this));
    }

    final void fillUcid() {
        // 填充Ucid
        String ucidText = LoginHistoryDao.lock.ucid;
        // Example: nickName "abc" and ucid "123" give "abc(123)"; a null or empty nickName leaves
        // the bare ucid.
        if (LoginHistoryDao.lock.nickName != null && LoginHistoryDao.lock.nickName.length() > 0) {
            ucidText = StrUtil.concat(LoginHistoryDao.lock.nickName, "(", ucidText, ")");
        }
        payFormModel.ucid = ucidText;
        payFormModel.refresh("valUcid");
    }

    /**
     * Releases the page models and the current selection; balance, payInProgress and the popups
     * are not reset here.
     */
    public final void onHide() {
        pageModel = null;
        payFormModel = null;
        wayChooseModel = null;
        payWayModel = null;
        amountModel = null;
        payTypeGroup = null;
        selectedWay = null;
        payConfig = null;
        lastPayResult = null;
    }

    /**
     * 关闭充值中弹框
     */
    static void clearLoadingPopup(PayController pc) {
        // Static so the callbacks can close the controller's private popup. Nulling it makes a
        // second call a no-op.
        if (pc.loadingPopup != null) {
            pc.loadingPopup.close();
            pc.loadingPopup = null;
        }
    }

}
