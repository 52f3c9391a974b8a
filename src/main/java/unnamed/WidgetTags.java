/*
 * Name and class tables for the widget types. tagNames and tagClasses both hold 32 entries, and
 * each class sits at the index equal to the type id it passes to its superclass constructor:
 * TextWidget 1, InputField 2, FlowLayout 3, TabItem 23, TabItemButton 24 and Screen2 30
 * ("window").
 */
package unnamed;

public interface WidgetTags {

	String[] attributeNames = { "id", "name", "src", "image", "seled", "value",
			"text", "fcusd", "visible", "datapd", "fcuswt", "amodel",
			"action", "selewt" };
	String[] tagNames = { "widget", "text", "textfield", "textarea", "button",
			"listitem", "list", "popupbox", "pattern", "animation", "desktop",
			"screen", "action", "line", "rect", "chip", "label", "menu",
			"menupopup", "inline", "scrollbar", "menuitem", "checkbox",
			"tabitem", "tabitembutton", "tabfolder", "scrollpane",
			"radiobutton", "radiogroup", "gauge", "window", "dnd" };
	/**
	 * Index 13 "line" and 14 "rect" both map to Decoration.
	 */
	Class[] tagClasses = {
			Widget.class,
			TextWidget.class,
			InputField.class,
			FlowLayout.class,
			StyledActionWidget.class,
			LeafWidget.class,
			FlowContainer.class,
			Panel.class,
			Box.class,
			ImageWidget.class,
			PageContainer.class,
			Screen.class,
			ActionWidget.class,
			Decoration.class,
			Decoration.class,
			TiledImageWidget.class,
			Label.class,
			Page.class,
			PageContent.class,
			ListView.class,
			ScrollBar.class,
			Container.class,
			PlainActionWidget.class,
			TabItem.class,
			TabItemButton.class,
			TabFolder.class,
			ScrollPane.class,
			Option.class,
			OptionGroup.class,
			Slider.class,
			Screen2.class,
			CommandButton.class };
}
