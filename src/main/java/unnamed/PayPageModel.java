package unnamed;

// 充值分类页的模型: 列表 "typeLst" (TypeItem), 表单模型 PayFormModel
public final class PayPageModel extends PageModel {
}
