package unnamed;

// 充值方式页 (及充值卡成功页) 的模型: 列表 "wayLst" (WayItem), 表单模型 PayFormModel
public final class WayChooseModel extends PageModel {
}
