package unnamed;

// 页面的数据模型: 列表, 和 setFormModel 给的表单模型
public class PageModel extends DataModel2 {
}
