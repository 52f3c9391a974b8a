/*
 * A map character that walks on a TileBoard toward a pixel target and can be linked with others
 * into a follow chain. Every node of a chain stores the same head and tail, so insertAfter and
 * removeFromChain rewrite them on each affected node. update drives movement: held input in
 * pendingDir tries a step or a side step, the drawn position then closes in on targetX/targetY,
 * and on arrival the head takes the next tile from pendingSteps. Trailing nodes replay the
 * leader's positions one step behind through moveAndFollow. Obstacles, other characters and tile
 * events are checked only for the focused chain head.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 可移动的人物, 这个人物是会移动的
 */
public final class MovableCharacter extends DisplayElement implements ValueProvider, EffectNode {
	
	private byte restState = 0; // 人物状态, 正常
	
	private byte walkState = 1; // 人物状态, 正在走路
	
	/**
	 * Action value that isMoving treats as running; update switches between 0 and walkState only
	 * when not running.
	 */
	private byte runState = 6; // 人物状态, 正在跑步
	
	/**
	 * 历史保存路径
	 */
	private Vector pathHistory;
	
	/**
	 * Tile coordinates still to visit, kept only on a chain head; element 0 is the tile being
	 * walked to and is removed in update once reached.
	 */
	private Vector<Object> pendingSteps; // 等待走的路径队列
	
	/**
	 * 一次移动的距离
	 */
	protected int stepX = 6;
	
	private int stepY = 6;
	
	/**
	 * Pixel target that update walks toward; tryMove only changes it when the move is not blocked.
	 */
	private int targetX; // 要去的X坐标
	
	private int targetY; // 要去的Y坐标

	/**
	 * 默认方向 默认是往左看着.
	 */
	private byte idleDir = 4; // 空闲时人物方向 (方向左或右)

	private byte dir = 4; // 正在走的方向
	
	/**
	 * Bit flags decoded in tryTurn: 1 up, 2 down, 4 left, 8 right; 0 means no held direction.
	 */
	private byte pendingDir; // 即将走的方向,(手持遥控器就相当于即将的方向,根据手持的方向反应一个方向)

	private MovableCharacter headNode = this;
	
	private MovableCharacter tailNode = this;
	
	private MovableCharacter prevNode;
	
	private MovableCharacter nextNode;
	
	/**
	 * Positions this node reached that the next node has not copied yet; allocated by setNextNode
	 * when a next node is set, dropped when it is cleared.
	 */
	private Vector<Object> queuedMoves;

	private Owner aiHandler;

	/**
	 * Compared with RectUtil.nextRandom(100) in isFocus on each walkable step of the focused head.
	 */
	private int aggression;

	/**
	 * Set by forceMove so setDirection skips the facing key dispatch; moveRaw and stopMoving clear
	 * it.
	 */
	private boolean forcedMove;

	/**
	 * Makes isMoving true, which switches tryMove to the tryPushTo checks and freezes the walk
	 * animation in update.
	 */
	private boolean locked;

	private boolean initMove = true;

	/**
	 * Tile endpoints of a planMove route that undoMove walks back and forth between.
	 */
	private int[] savedFrom;

	private int[] savedTo;

	private boolean reversed;

	private boolean resumable;

	/**
	 * Side direction that failed last time in update, so the next blocked step tries the other
	 * side.
	 */
	private byte lastDir;

	public MovableCharacter() {
		this(null);
	}

	public MovableCharacter(TileBoard board) {
		super(board);
		this.type = 1;
		setPassable(true);
	}

	/**
	 * 返回下一个结点
	 */
	public final EffectNode getNextNode() {
		return nextNode;
	}

	/**
	 * 这里作类型转换
	 * @param nextNode  设置当前结点的下一个结点
	 */
	public final void setNextNode(EffectNode nextNode) {
		// The cast means only MovableCharacter nodes can be linked. Each call replaces the follow
		// queue, so positions still queued for the old next node are dropped.
		this.nextNode = (MovableCharacter) nextNode;
		//没有下一个结点, 不需要记录移动路线
		if (nextNode == null) {
			queuedMoves = null;
			return;
		}
		//为下一个结点记录移动路线
		queuedMoves = new Vector<Object>(2);
	}

	/**
	 * 给出上一个结点
	 */
	public final EffectNode getPrevNode() {
		return prevNode;
	}

	/**
	 * 设置上一个结点
	 * @param prevNode
	 */
	public final void setPrevNode(EffectNode prevNode) {
		this.prevNode = (MovableCharacter) prevNode;
	}

	/**
	 * 返回头的结点
	 */
	public final MovableCharacter getHeadNode() {
		return headNode;
	}

	/**
	 * 返回尾部的结点
	 */
	public final MovableCharacter getTailNode() {
		return tailNode;
	}

	/**
	 * 查看有几个结点
	 */
	public final int countChain() {
		// Counts from the head, so any node of the chain gives the same result.
		int i = 0;
		for (MovableCharacter d = headNode; d != null; d = d.nextNode) {
			i++;
		}
		return i;
	}

	/**
	 * 插入一个角色(other),(注意是插入一个角色)
	 * 在当前角色(有可能是整条链的头部) 插入一个角色，只有在 other 角色的坐标为负数的情况下， 才使它的坐标与本链保持一致。
	 * @param other
	 */
	public final void insertAfter(MovableCharacter other) {
		board.addActor(other);
		// A node already in this chain, this node included, leaves the links unchanged.
		if (containsNode(other))
			return;
		if (nextNode == other)
			return;
		if (other.col == -1 || other.row == -1)
			//把新角色放到本角色所在的格子
			other.placeAt(col, row);

		// Inserting at the tail makes other the tail of every node; otherwise other copies the
		// current tail. Example: chain A-B, A.insertAfter(C) gives A-C-B with C's tail B.
		MovableCharacter follower = nextNode;
		if (follower == null) {
			for (MovableCharacter node = headNode; node != null; node = node.nextNode) {
				node.tailNode = other;
			}
		} else {
			other.tailNode = tailNode;
		}

		setNextNode(other);
		other.headNode = headNode;
		other.setPrevNode(this);
		if (follower != null) {
			other.setNextNode(follower);
			follower.setPrevNode(other);
		}
	}

	/**
	 * 从链中删除这个结点
	 */
	public final void removeFromChain() {
		// Removing the head makes its successor the head of the rest, removing the tail makes its
		// predecessor the tail; a lone node gets null for both here and is reset to itself below.
		if (this == headNode) {
			MovableCharacter newHead = headNode.nextNode;
			MovableCharacter d;
			for (d = headNode; d != null; d = d.nextNode) {
				d.headNode = newHead;
			}
		}
		if (this == tailNode) {
			MovableCharacter newTail = tailNode.prevNode;
			MovableCharacter d;
			for (d = tailNode; d != null; d = d.prevNode) {
				d.tailNode = newTail;
			}
		}
		
		// setNextNode gives prevNode a fresh follow queue, or none when this was the tail.
		if (prevNode != null)
			prevNode.setNextNode(nextNode);
		
		if (nextNode != null) 
			nextNode.setPrevNode(prevNode);
		
		headNode = this;
		tailNode = this;
		setPrevNode((EffectNode)null);
		setNextNode((EffectNode)null);
		board.removeActor(this);
		detach();
	}

	/**
	 * 判段这个图子是否在这个链中
	 */
	public final boolean containsNode(MovableCharacter d) {
		for (MovableCharacter d2 = headNode; d2 != null; d2 = d2.nextNode) {
			if (d2 == d) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 清除这条链
	 */
	public final void clearChain() {
		// The successor is read before setNextNode(null) cuts the link; unlike removeFromChain, no
		// node leaves the board.
		for (MovableCharacter d = headNode; d != null;) {
			MovableCharacter d2 = d.nextNode;
			d.headNode = d.tailNode = d;
			d.setPrevNode((EffectNode) null);
			d.setNextNode((EffectNode) null);
			d = d2;
		}
	}

	/**
	 * 是否为头结点
	 */
	public final boolean isHead() {
		return headNode == this ? true : false;
	}

	/**
	 * 是否是单独的结点(既是头又是尾)
	 */
	public final boolean isAlone() {
		return headNode == this && tailNode == this ? true : false;
	}

	/**
	 * @param aiHandler  设置AI处理程序
	 */
	public final void setAiHandler(Owner aiHandler) {
		this.aiHandler = aiHandler;
	}

	/**
	 * @return  AI处理程序
	 */
	public final Owner getAiHandler() {
		return aiHandler;
	}

	/**
	 * @param _idleDir  设置空闲时 人物默认方向， 在人物停在同一个地方的时候，就是这个方向
	 */
	public final void setIdleDir(byte _idleDir) {
		idleDir = _idleDir;
	}

	/**
	 * @param aggression  设置遇到敌方人物产生反应的几率，0表示不产生反应
	 */
	public final void setAggression(int aggression) {
		this.aggression = aggression;
	}

	/**
	 * @param direction  设置人物的方向, 同时
	 * 记录人物在相应方向上移动的历史路径
	 */
	public final void setDirection(byte direction) {
		// History only grows on a change of direction, so a straight walk adds no points; the
		// saved point is the tile held before the turn.
		if (dir != direction) {
			dir = direction;
			
			//当前的位置, 注意:这里先保存再向人物的下一个步骤移动
			int x = this.col;
			int y = this.row;
			
			MovableCharacter dc = this;
			// 当前人物是聚焦的, 则记录它的历史路径
			if (this.isHead() && dc.board != null && dc.board.getFocusActor() == dc) {
				if (dc.pathHistory == null) {
					dc.pathHistory = new Vector<Object>();
					dc.pathHistory.addElement(new int[] { x,y });
				} else if (dc.pathHistory.size() >= 0x7f) {
					ConsoleForm.logInfo("历史保存路径过大 " + dc.pathHistory.size());
				} else {
					if (!dc.pathHistory.isEmpty()) { //历史路径不为空
						int[] path = (int[]) dc.pathHistory.elementAt(dc.pathHistory.size() - 1);
						if (!(path[0] == x && path[1] == y)) { // 上次路径不同
							dc.pathHistory.addElement(new int[] { x,y });
						}
					} else {
						dc.pathHistory.addElement(new int[] { x,y });
					}
				}
			}
		}
		if (forcedMove) {
			return;
		}
		
		// Only left (4) and right (8) dispatch a key: 2 when the direction differs from idleDir, 0
		// when it matches.
		if ((direction == 4 || direction == 8)) {
			// 左移动或右移动时操作
			if (direction != idleDir) {
				dispatchKeyDown(2);
			} else if (direction == idleDir) {
				dispatchKeyDown(0);
			}
		}
	}

	/**
	 * @return  是否正在跑动或被锁住
	 */
	public final boolean isMoving() {
		return (getAction() == runState) || locked;
	}

	/**
	 * @param _lock  是否锁住人物不动，这个属性影响isMoving这个函数
	 */
	public final void setLocked(boolean _lock) {
		this.locked = _lock;
	}

	public final int getLeftInset() {
		if (content == null) {
			return super.getLeftInset();
		}
		// With a unit width of 2 the insets swap and negate, e.g. super insets 3 left and 5 right
		// give -5 and -3.
		return content.getUnitWidth() == 2 ? -super.getRightInset() : super.getLeftInset();
	}

	public final int getRightInset() {
		if (content == null) {
			return super.getRightInset();
		}
		return content.getUnitWidth() == 2 ? -super.getLeftInset() : super.getRightInset();
	}

	/**
	 * @param direction  当用户操作的时候, 去设置人物的方向.
	 */
	public final void setPendingDir(byte direction) {
		pendingDir = direction;
		setDirection(direction);
	}

	/**
	 * 尝试往这些方向移动一步
	 */
	private boolean tryTurn(byte dirs) {
		int incX = 0;
		int incY = 0;
		// Up beats down and left beats right when both bits are set; 5 steps up and left at once.
		// Example: pixel (30,30), step 6, dirs 8 targets (36,30).
		if ((dirs & 1) == 1) {
			incY = -1;
		} else if ((dirs & 2) == 2) {
			incY = 1;
		}
		if ((dirs & 4) == 4) {
			incX = -1;
		} else if ((dirs & 8) == 8) {
			incX = 1;
		}
		int x = this.pixelX + incX * stepX;
		int y = this.pixelY + incY * stepY;
		
		//注意: 如果能移动则返回true;
		boolean moved = moveRaw(x, y);
		
		return moved;
	}

	/**
	 * 根据地图的格子, 移动到那个位置
	 * 这个函数, 会把每个移动到的格子里面的事件, 联系起来.
	 * @param x  地图格子的位置x
	 * @param y  地图格子的位置y
	 */
	public final boolean moveTo(int x, int y) {
		// 如果是格子, 则转化为地图的坐标. 然后再直接像素移动到相应的位置.
		return moveRaw(x * board.tileWidth + board.halfTileWidth, y * board.tileHeight + board.halfTileHeight);
	}

	/**
	 * 根据像素坐标, 移动像素坐标
	 * @param x
	 * @param y
	 * @return  移动像素坐标, 如果不能移动相应的坐标则返回false, 反之则移动相应的坐标
	 * 然后再相应的坐标处理相应的事件
	 */
	private boolean moveRaw(int x, int y) {
		// Clearing the flag here is what separates normal moves from forceMove, which calls
		// tryMove directly.
		forcedMove = false;
		return tryMove(x, y);
	}

	/**
	 * 注意: 这个函数, 如果返回为true, 则说明可以移动到相应的坐标,
	 * 如果返回false, 则说明被挡住, 不能移动.
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean tryMove(int x, int y) {
		// initMove is cleared even when the move is blocked.
		initMove = false;
		boolean stop = false;
		if (this.board != null) {
			// 探测点向移动方向偏移
			int probeX = x;
			if (this.pixelX != x) {
				probeX = this.pixelX > x ? x - (board.halfTileWidth - 1) : x + (board.halfTileWidth - 1);
			}
			// Running or locked characters only stop at unwalkable tiles here; walking ones also
			// meet characters, tile events and the enemy roll.
			stop = isMoving() ? tryPushTo(probeX, y, false) : isFocus(probeX, y);
		}
		if (!stop) {
			setPosition(x, y);
		}
		return !stop ? true : false;
	}

	/**
	 * 跑动时检查目标位置: 有障碍或触发了格子事件时返回true
	 * @param x
	 * @param y
	 * @return	
	 */
	private boolean tryPushTo(int x, int y, boolean move) {
		// 只有焦点角色才能推开个人
		if (board == null || this != board.getFocusActor() || !isHead()) {
			return false;
		}
		// 这个地方是有障碍,所以不能再移动相应的坐标
		if (!board.tileSet.isWalkable(x / board.tileWidth, y / board.tileHeight)) {
			return true;
		}
		Tile i;
		// Tile events fire only with move true, i.e. from update after the step; another character
		// in the cell neither blocks nor triggers.
		if (move && (i = board.getCellAtPixel(x, y)) != null) {
			if (!(i instanceof MovableCharacter) && i instanceof Tile) {
				i.trigger();
				stopMoving();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 走动时检查目标位置: 与NPC相遇、触发格子事件或遇到敌人时返回true
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean isFocus(int x, int y) {
		if (board != null && this == board.getFocusActor() && isHead()) {
			//这个位置是不是可以通过
			if (!board.isWalkable(x, y)) {
				Tile q;
				if ((q = board.getCellAtPixel(x, y)) != null) {
					// The blocking character turns to face this one, gets stepnpc from its AI
					// handler, and this character stops.
					if (q instanceof MovableCharacter) {
						MovableCharacter npc = (MovableCharacter) q;
						npc.setDirection(this.dir == 4 ? (byte) 8 : (byte) 4);
						npc.aiHandler.invoke("stepnpc", null);
						stopMoving();
					} else if (q instanceof Tile) {
						q.trigger();
						stopMoving();
					}
				}
				// Any unwalkable cell blocks, even without a cell object found there.
				return true;
			} else if (RectUtil.nextRandom(100) < aggression && aiHandler.invoke("sfenemy",null)) {
				return true;
			}
		}
		//表示可以移动
		return false;
	}

	/**
	 * 寻路线
	 * @param x
	 * @param y
	 * @return
	 */
	public final int[][] findPath(int x, int y) {
		Tile terminus = null;
		//有焦点的时候才根据目标路线
		if (board.getFocusActor() == this && (terminus = this.board
				.getCell(
						x,
						y,
						6)) != null) {
			terminus.setPassable(true);
		}
		int[][] all = board.findPath(col, row, x, y);
		if (terminus != null) {
			terminus.setPassable(false);
		}
		if (all != null && all.length > 0) {
			clearPendingSteps();
			// Entries are queued from the last index down, so all[0] is queued last; the first
			// queued entry starts walking at once through queueStep.
			for (int i = all.length; --i >= 0;) {
				queueStep(all[i][0], all[i][1]);
			}
			return all;
		}
		return null;
	}

	/**
	 * 移动目标时, 记录起点和终点, 可以从这点开始, 重新出发
	 * @param destX
	 * @param destY
	 * @return
	 */
	public final boolean planMove(int destX, int destY) {
		int[][] path = findPath(destX, destY);
		if (path != null) {
			savedFrom = new int[] { col, row };
			savedTo = new int[] { destX, destY };
			reversed = true;
			return true;
		}
		return false;
	}

	public final void resumeMove() {
		int[] start = savedFrom;
		int[] end = savedTo;
		// Stops walking but keeps the endpoints; resumable lets the next undoMove continue from a
		// tile between them.
		stopMoving();
		savedFrom = start;
		savedTo = end;
		resumable = true;
	}

	/**
	 * 如果存在记录点，则在两个记录点之间来回移动
	 */
	public final boolean undoMove() {
		// Called from update when the queue empties: on either endpoint it paths to the other, so
		// the route repeats until clearSavedMove.
		if (savedFrom == null || savedTo == null) {
			return false;
		}
		if (savedFrom[0] == this.col && savedFrom[1] == this.row) {
			findPath(savedTo[0], savedTo[1]);
			reversed = false;
			return true;
		} else if (savedTo[0] == this.col && savedTo[1] == this.row) {
			findPath(savedFrom[0], savedFrom[1]);
			reversed = true;
			return true;
		} else if (resumable) {
			findPath(reversed ? savedTo[0] : savedFrom[0],
					reversed ? savedTo[1] : savedFrom[1]);
			resumable = false;
			return true;
		}
		return false;
	}

	/**
	 * 清除记录点
	 */
	public final void clearSavedMove() {
		resumable = false;
		savedFrom = null;
		savedTo = null;
	}

	/**
	 * 强制移动到这个像素坐标
	 * @param destX
	 * @param destY
	 * @return
	 */
	public final boolean forceMove(int destX, int destY) {
		// Collision checks in tryMove still run; only the facing key dispatch is skipped.
		forcedMove = true;
		return tryMove(destX, destY);
	}

	/**
	 * 清除要走的路径, 然后将要走的路线放进相应的位置
	 * @param destX
	 * @param destY
	 */
	public final void queueMoveTo(int destX, int destY) {
		clearPendingSteps();
		queueStep(destX, destY);
	}

	/**
	 * @param dir  设置即将的人物方向(这时会强行设置)
	 */
	public final void setQueuedDir(byte dir) {
		pendingDir = dir;
		setDirection(dir);
	}

	/**
	 * 将相应的地图格子放进要走的路线
	 * @param destX
	 * @param destY
	 */
	public final void queueStep(int destX, int destY) {
		if (!isHead()) {
			return;
		}
		//放位置
		if (col != -1 && row != -1) {
			// The first entry starts the walk via moveTo and stays queued until reached; the
			// current tile or a repeat of the last queued tile is ignored, and an unplaced (-1)
			// character is placed instead.
			if (pendingSteps == null) {
				pendingSteps = new Vector<Object>();
			}
			int[] pos;
			//要走的路线为空
			if (pendingSteps.isEmpty()) {
				if (col == destX && row == destY) {
					return;
				}
				this.moveTo(destX, destY);
			} else if ((pos = (int[]) pendingSteps
					.elementAt(pendingSteps.size() - 1))[0] == destX
					&& pos[1] == destY) {
				return;
			}
			//将要移动的地图格子放进相应的路径点中
			pendingSteps.addElement(new int[] { destX, destY });
		} else {
			this.placeAt(destX, destY);
		}
	}

	/**
	 * 清除要走的地图格子内容
	 */
	private void clearPendingSteps() {
		if (pendingSteps != null) {
			pendingSteps.removeAllElements();
		}
	}

	/**
	 * @return  要走的路线
	 */
	public final Vector getQueue() {
		return pendingSteps;
	}

	/**
	 * @return  历史点
	 */
	public final Vector getHistory() {
		return pathHistory;
	}

	/**
	 * 清除历史点
	 */
	public final void clearHistory() {
		pathHistory = null;
	}

	/**
	 * 把本结点及后面的结点都放到这个格子上
	 * @param destX
	 * @param destY
	 */
	public final void placeAt(int destX, int destY) {
		//从当前结点开始
		MovableCharacter chr = this;
		// Each following node lands on the same tile with its target reset, so none walks back to
		// an old target.
		do {
			//移动图片到指定位置
			chr.placeSelf(destX, destY);
			//设置相应地图坐标所在的坐标
			chr.setPosition(chr.pixelX, chr.pixelY);
			//看其是否存在下一个点
			if (chr.nextNode == null) {
				return;
			}
			chr = (MovableCharacter) chr.nextNode;
		} while (true);
	}

	private void placeSelf(int destX, int destY) {
		// Reaches the DisplayElement placement for this one node, since placeAt here is overridden
		// for the chain.
		super.placeAt(destX, destY);
	}

	/**
	 * 放到这个位置, 并把目标点设为这个位置
	 * @param destX
	 * @param destY
	 */
	public final void snapTo(int destX, int destY) {
		super.snapTo(destX, destY);
		this.setPosition(destX, destY);
	}

	/**
	 * 设置每次移动的步长
	 * @param sx
	 * @param sy
	 */
	public final void setStep(int sx, int sy) {
		stepX = sx;
		stepY = sy;
	}

	/**
	 * 停止走动
	 */
	public final void stopMoving() {
		// Resets input, side-step memory and queue and pins the target to the current pixel; only
		// a walking action is reset, running is kept.
		lastDir = 0;
		pendingDir = 0;
		if (getAction() == walkState) { // 正在走.
			setAction(0);
		}
		clearPendingSteps();
		initMove = true;
		setPosition(pixelX, pixelY);
		forcedMove = false;
	}

	public final boolean isFresh() {
		return initMove;
	}

	private void setPosition(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * 移动到这个位置, 并让下一个结点沿着走过的路线跟随
	 * @return  是不是移动了
	 */
	public final boolean moveAndFollow(int x, int y) {
		// The follower trails by one position: after the leader reaches p1 then p2, the follower's
		// target becomes p1.
		boolean pos = super.moveAndFollow(x, y);
		if (nextNode != null && pos) {
			queuedMoves.addElement(new int[] { x, y });
			//至少有两个路线
			if (queuedMoves.size() >= 2) {
				int[] wayTo = (int[]) queuedMoves.elementAt(0);
				nextNode.moveRaw(wayTo[0], wayTo[1]);
				queuedMoves.removeElementAt(0);
			}
		}
		return pos;
	}

	/**
	 * 更新图片信息
	 */
	public final void update() {
		if (!visible) {
			return;
		}
		try {
			
			//父类中做了相应的事件
			super.update();
			//处理移动问题
			if (pendingDir != 0) {
				byte dir = pendingDir;
				MovableCharacter npc = this;
				//尝试往这个方向移动, 移动不了就试着往侧面移动
				if (!npc.tryTurn(dir)) {
					int turnDir = 0;
					switch (dir) {
					case 1:
						turnDir = npc.lastDir == 8 ? 4 : 8;
						break;
					case 2:
						turnDir = npc.lastDir == 4 ? 8 : 4;
						break;
					case 4:
						turnDir = npc.lastDir == 1 ? 2 : 1;
						break;
					case 8:
						turnDir = npc.lastDir == 2 ? 1 : 2;
						break;
					}
					if (!npc.tryTurn((byte) turnDir)) { // 侧面也移动不了, 下次换另一侧
						npc.lastDir = (byte) turnDir;
					}
				}
			}
			
			//根据目标点移动
			boolean moved = false;
			// At most one step per axis per call without overshoot; with both axes moving,
			// horizontal wins the direction. Example: (10,10) to (20,13), step 6, gives (16,13)
			// facing 8.
			int nextX = this.pixelX;
			int nextY = this.pixelY;
			byte dir = this.dir; // 默认是当前方向
			if (targetY != nextY) {
				if (targetY > nextY) {
					int step = nextY + stepY;
					dir = 2; // 下方向
					nextY = step > targetY ? targetY : step;
				} else {
					int step = nextY - stepY;
					dir = 1; // 上方向
					nextY = step < targetY ? targetY : step;
				}
				moved = true;
			}
			if (targetX != nextX) {
				if (targetX > nextX) {
					int step = nextX + stepX;
					dir = 8; // 右方向
					nextX = step > targetX ? targetX : step;
				} else {
					int step = nextX - stepX;
					dir = 4; // 左方向
					nextX = step < targetX ? targetX : step;
				}
				moved = true;
			}

			if (moved) { // 已经移动
				setDirection(dir);
				moveAndFollow(nextX, nextY);
				if (isMoving()) {
					tryPushTo(nextX, nextY, true);
				}
			}
			
			// The walk animation starts on movement or held input from idle and stops when nothing
			// moves or is held.
			if (!isMoving()) {
				if (moved && getAction() == 0) { // 发生移动, 在正常动画
					setAction(walkState);
				} else if (!moved && getAction() == walkState && pendingDir == 0) {
					setAction(0);
				} else if (!moved && getAction() == 0 && pendingDir != 0) {
					setAction(walkState);
				}
			}
			
			// On reaching a tile the head drops it and heads for the next; with none left,
			// undoMove may start the way back, else stopMoving ends the walk.
			if (nextX == targetX && nextY == targetY && pendingSteps != null && !pendingSteps.isEmpty()) {
				MovableCharacter npc = this;
				if (npc.isHead() && npc.pendingSteps != null && npc.pendingSteps.size() > 0) {
					//先移走原来的格子
					npc.pendingSteps.removeElementAt(0); //这次的目标
					if (npc.pendingSteps.size() > 0) { //还有目标格子
						//取出相应的目标格子
						int[] wayTo = (int[]) npc.pendingSteps.elementAt(0);
						//开始移动
						npc.moveTo(wayTo[0], wayTo[1]);
					} else if (!npc.undoMove()) {
						npc.stopMoving();
					}
				}
			}
		} catch (Exception e) {
			ConsoleForm.logInfo("DCharacter.run", e);
		}
	}

	/**
	 * 清除这个图层
	 */
	public final void clearOverlay() {
		overlay = (Animation) null;
	}

	/**
	 * 在剪切区域内画覆盖图
	 */
	public final void paintClipped(Graphics canvas) {
		if (!visible || clip == null || content == null) {
			return;
		}
		// The overlay is built lazily as a copy of the content animation.
		if (overlay == null) {
			Animation data = (Animation) content.copy((Resource)null, true);
			overlay = data;
			data.setFramesParam(120, true);
			setAction(getAction());
		}
		// The caller's clip is saved, narrowed to clip as x, y, width, height, and restored after
		// drawing the overlay at the character's pixel position.
		int clipWidth = canvas.getClipWidth();
		int clipHeight = canvas.getClipHeight();
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		canvas.clipRect(clip[0], clip[1], clip[2], clip[3]);
		canvas.translate(this.pixelX, this.pixelY);
		if (overlay != null) {
			overlay.paintAt(canvas, 0, 0);
		}
		canvas.translate(-this.pixelX, -this.pixelY);
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * 没有在跑动时, 画与本人物重叠的图
	 */
	public final void paintAt(Graphics canvas) {
		super.paintAt(canvas);
		if (!isMoving() && board != null) {
			board.paintOverlapping(canvas, this);
		}
	}

	public final void paintSelf(Graphics canvas) {
		boolean flag = false;
		if (aiHandler != null) {
			// When the AI handler reports it painted the character, default drawing is skipped.
			flag = aiHandler.paintNpc(canvas);
		}
		if (!flag) {
			super.paintSelf(canvas);
		}
	}

	protected final void attachTo(TileBoard layer) {
		super.attachTo(layer);
		// Joining a board drops earlier follow positions, history and queued steps.
		if (queuedMoves != null) {
			queuedMoves.removeAllElements();
		}
		pathHistory = null;
		clearPendingSteps();
	}

	public final Object lookup(int what, Object param) {
		// Only request 1 acts, dropping the overlay so paintClipped rebuilds it; the result is
		// always null.
		switch (what) {
		case 1:
			overlay = null;
			break;
		}
		return null;
	}

	public final DisplayElement copyInto(DisplayElement inst) {
		MovableCharacter copy;
		// A null target creates a character on the same board; beyond the superclass only the two
		// directions are copied, not links, queues or AI handler.
		if ((copy = (MovableCharacter) inst) == null) {
			copy = new MovableCharacter(board);
		}
		super.copyInto(copy);
		copy.idleDir = this.idleDir;
		copy.dir = this.dir;
		return copy;
	}
}
