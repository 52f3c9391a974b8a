/*
 * A root widget that shows one Screen at a time and keeps a stack of earlier screens to return to.
 * setPage decides whether to restore a screen from the stack, push the current one or clear the
 * stack. Lookups, hit testing, focus handling and broadcasts go to the current page, while a
 * DragHandler holds the drag target. The container registers with ConsoleForm as a ValueProvider
 * and reports cached screen names through lookup.
 */
package unnamed;

import java.util.Vector;

public class PageContainer
       extends Widget
       implements ValueProvider
{
	private Screen currentPage;
	private Vector pageStack = new Vector();
	/**
	 * Holds the drag target, which getFocusedChild also returns.
	 */
	private final DragHandler pageRouter = new DragHandler(this);

  public PageContainer()
  {
    super(10);
    ConsoleForm.getInstance().setValueProvider( this );
 }

    public final void setBounds(int x, int y, int w, int h){
			super.setBounds(x,y,w,h);
		}

        /**
         * Instead of passing bounds down, the region is repainted on the canvas.
         */
        protected final void propagateBounds(int x, int y, int w, int h) {
            UiManager.getCanvas().repaintRegion(x, y, w, h);
        }
    /**
     * Reports itself as always shown and attached, and acts as its own screen.
     */
    public final boolean isShown(){
			return true;
		}
		public final boolean isAttached(){
  return true;
		}

		public final PageContainer getScreen(){
			return this;
		}
		public final Screen getCurrentPage(){
			return this.currentPage;
		}
		/**
		 * Returns the most recently pushed screen, or null when the stack is empty.
		 */
		public final Screen getTopCachedPage(){
			return this.pageStack.isEmpty() ? null : (Screen)this.pageStack.elementAt(this.pageStack.size() - 1);
		}

	/**
	 * Three cases apply. A screen already in the stack is taken out of it. A screen that stacks on
	 * the previous one pushes the current page with autoExit false. Otherwise every cached screen
	 * gets autoExit true, is removed, and the stack is cleared. For example, showing A, then a
	 * stacking B, leaves [A], and going back to A leaves [].
	 */
	public final void setPage(Screen screen)
  {
    if (this.currentPage == screen)
    {
      return;
    }
    if (this.pageStack.contains(screen))
   {
      this.pageStack.removeElement(screen);
   } else if ((screen != null) && (screen.stacksOnPrevious()) && (this.currentPage != null)) {
      this.pageStack.addElement(this.currentPage);
      Screen tmp = this.currentPage;
      tmp.autoExit = false;
    } else {
         int s = this.pageStack.size();
         for (int i = 0; i < s; ++i) {
     Screen tmp = (Screen) this.pageStack.elementAt(i);
      tmp.autoExit = true;
      tmp.removeFromParent();
    }
    this.pageStack.removeAllElements();
   }
    if (this.currentPage != null)
    {
         this.currentPage.removeFromParent();
    }
    this.currentPage = screen;
    if (screen != null)
    {
      super.appendChild(screen);
    }
    // Clears any drag target left over from the previous page.
    releaseDragTarget(true);
  }

   /**
    * Searches only the current page, so a current page must be set first.
    */
   public final Widget findByName(String value) {
        return this.currentPage.findByName(value);
    }
	public final FocusManager getOwnHandler(){
  if (this.currentPage != null)
  {
    return this.currentPage.getOwnHandler();
  }
  return null;
	}

	public final void hitTestChildren(Widget former, int x, int y)
  {
   this.pageRouter.hitTestChildren(former, x, y);
	}

		public final Widget getFocusedChild()
  {
    return this.pageRouter.getDragTarget();
  }
   /**
    * selected and dragged come from the same call. With visible true and a target, hit testing
    * reruns at 0,0 with no former widget; otherwise the target is removed from its parent. Returns
    * the target found before either step.
    */
   public final Widget releaseDragTarget(boolean visible) {
            Widget selected = this.getFocusedChild();
      Widget dragged = this.pageRouter.getDragTarget();
        if (visible && (dragged != null)) {
            this.hitTestChildren(null, 0, 0);
        } else if (selected != null) {
                selected.removeFromParent();
    }
    return selected;
        }

   public final void notifyChild(Widget container) {
            if (this.currentPage != null) {
     this.currentPage.registerChild(container);
    }
 }
	public final Widget findAt(int x, int y)
  {
    if (this.currentPage != null) {
      return this.currentPage.hitTest(x, y);
    }
    return null;
	}
	/**
	 * Any key broadcasts code 18 to the current page.
	 */
	public final void onKey( int key)
 {
		if (this.currentPage != null) {
      this.currentPage.broadcast(18);
    }
  }


    public final void focusPage() {
                if (this.currentPage != null) {
          this.currentPage.broadcast(7);
        }
    }

          public final void blurPage() {
                    if (this.currentPage != null) {
              this.currentPage.broadcast(30);
            }
          }


    /**
     * Clearing children means clearing the page, which also empties the stack and detaches cached
     * screens.
     */
    public final void removeAllChildren() {
        this.setPage(null);
    }

  public final void propagateLayout(Widget container)
  {
   super.propagateLayout(container);
   // After normal layout propagation, the canvas command handler is reset.
   UiManager.getCanvas().resetCommandHandler();
  }

 /**
  * Only type -2 is answered, with the count and names of cached screens, each followed by ";". For
  * example, cached A and B give "<缓存界面数2个:A;B;>". Every other type yields an empty string.
  */
 public final Object lookup(int type, Object attrValue)
 {
  switch (type)
  {
  case -2:
   int len = this.pageStack.size();
   StringBuffer sb = new StringBuffer("<缓存界面数");
   sb.append(len).append("个:");
   for (int i = 0; i < len; ++i) {
       String tmp = ((Screen) this.pageStack.elementAt(i)).name;
       tmp = new StringBuffer(tmp).append(";").toString();
       sb.append(tmp);
   }
   sb.append(">");
   return sb.toString();
  }
  return "";
 }
}
