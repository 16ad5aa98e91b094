/*
 * Schedules a list of cache items on top of PlayScheduler, choosing which item plays next,
 * wrapping around the list and counting full passes against a repeat limit. loadItems replaces the
 * list and rebinds the current and next ScheduleInfo to their new positions. playNext,
 * playPrevious and restartCurrent all go through advance, which searches from nextIndex for a
 * playable item and either schedules a new player or adjusts the queued one. Player events from
 * the scheduler move nextIndex forward and call handleEnd when the last item finishes.
 * ScheduleInfo.priority holds the item's list index, with -1 meaning unmatched.
 */
package ashy.earl.player;

import android.os.SystemClock;
import android.text.TextUtils;

import ashy.earl.cache.core.CacheManager;
import ashy.earl.cache.core.CacheStore;
import ashy.earl.cache.data.CacheItem;
import ashy.earl.retry.DeviceUtils;
import ashy.earl.retry.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaylistController<Data extends CacheItem> extends PlayScheduler {
	
	public interface Listener extends StateListener {
		
		void onListChanged(PlaylistController self);
		
		void onItemError(PlaylistController self, CacheStore.CacheEntry entry, int state);
	}
	
	private List<Data>   items      = new ArrayList<>();
	/**
	 * Position where advance starts searching; incrementIndex moves it forward each time an item
	 * starts.
	 */
	private int          nextIndex  = -1; //播放完成一次及更新
	/**
	 * lastStartTime and playedMillis measure how long currentKey's item has played, so a restarted
	 * player can be given that time.
	 */
	private long         lastStartTime = -1;
	private long         playedMillis  = -1;
	private int          repeatCount;
	private int          repeatLimit;
	private boolean      repeat;
	/**
	 * Key of the item last chosen as next; loadItems falls back to it when the current item is
	 * gone from the new list.
	 */
	private String       lastSelectedKey;

	/**
	 * Key of the item that last reported started; a repeated start of the same key keeps the
	 * timing fields.
	 */
	private String       currentKey = null;

	public PlaylistController(String logTag) {
		super(logTag);
	}
	
	public List<Data> getItems() {
		return items;
	}
	
	protected int getNextIndex() { //nextIndex为即将播放的index，需要在加载播放下一个资源时才进行修改，以防止IDLE状态直接被修改播放
		return nextIndex;
	}
	
	protected void clearLastKey() {
		lastSelectedKey = null;
	}
	
	/**
	 * With a limit other than -1, repeatCount resets, nextIndex becomes 0 and the current info is
	 * unbound. Otherwise play continues after the current item if it is still listed, else at
	 * lastSelectedKey's index, else at 0. E.g. current at index 4 of 5 gives nextIndex 0.
	 */
	protected void loadItems(final List<Data> list, final int limit, final int repeatLimit, final boolean repeat, final String from) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		this.repeat = repeat;
		this.repeatLimit = repeatLimit;
		ScheduleInfo currentInfo = getCurrentInfo();
		int index = matchIndex(currentInfo);
		// Called only to rewrite the next info's priority to its index in the new list, or -1.
		matchIndex(getNextInfo());
		if (limit != -1) {
			repeatCount = 0;
			nextIndex = 0;
			if (currentInfo != null) {
				currentInfo.priority = -1;
			}
		}
		else if (index == -1) {
			int lastIndex = indexOfKey(lastSelectedKey);
			if (lastIndex != -1) {
				nextIndex = lastIndex;
			}
			else {
				nextIndex = 0;
			}
		}
		else {
			nextIndex = (index + 1) % items.size();
		}
		
		// With a limit, recycle is true, so advance always schedules a fresh player.
		advance(from, limit != -1, true, false);
		
		ScheduleInfo nextInfo;
		if ((nextInfo = getNextInfo()) != null) {
			nextInfo.enabled = true;
		}
		for (StateListener listener : listeners) {
			if (listener instanceof Listener) {
				((Listener) listener).onListChanged(this);
			}
		}
	}
	
	/**
	 * Linear search by key; a null or empty key returns -1, and with duplicate keys the first
	 * match wins.
	 */
	private int indexOfKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (TextUtils.equals(items.get(i).key, key)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same lookup as matchIndex, but priority is restored afterwards so the info is not rebound.
	 */
	public int peekIndex(ScheduleInfo currentInfo) {
		int origin = currentInfo.priority;
		int index = matchIndex(currentInfo);
		currentInfo.priority = origin;
		return index;
	}
	
	/**
	 * Uses the old priority as a hint: scans forward from it, then backward from min(start,
	 * size-1), writing the found index into priority or -1 on a miss. E.g. old priority 3, item
	 * now at 1 of 5: forward 3..4 misses, backward 3, 2, 1 finds 1. An empty list skips both
	 * loops.
	 */
	private int matchIndex(ScheduleInfo current) {
		int index = -1;
		if (current == null || current.priority == -1) {
			return index;
		}
		// Other negative priorities are logged and reported as unmatched without being changed.
		if (current.priority < 0) {
			Logger.d("player", "%s~ findIndex unexpected playIndex[%d]", logTag, current.priority);
			return -1;
		}
		int size = items.size();
		String key = ((CacheItem) current.item.data).id;
		int start = Math.max(current.priority, 0);
		for (int i = start; i < size; i++) {
			if (DeviceUtils.equalsSafe(items.get(i).id, key)) {
				index = i;
				current.priority = index;
				break;
			}
		}
		if (index == -1) {
			start = Math.min(start, size - 1);
			for (int i = start; i >= 0; i--) {
				if (DeviceUtils.equalsSafe(items.get(i).id, key)) {
					index = i;
					current.priority = index;
					break;
				}
			}
		}
		if (index == -1) {
			current.priority = -1;
		}
		return index;
	}
	
	/**
	 * Points nextIndex at the item before the current one with wraparound: priority 0 in 4 items
	 * gives 3. advance then searches downward with recycle set; without a bound current info the
	 * existing nextIndex is used.
	 */
	public void playPrevious(String from) {
		ScheduleInfo info = getCurrentInfo();
		if (info != null && info.priority != -1) {
			final int size = items.size();
			int index = (info.priority - 1 + size) % size;
			nextIndex = index;
			lastSelectedKey = items.get(index).key;
		}
		advance(from, true, false, true);
	}
	
	/**
	 * Mirror of playPrevious moving forward: priority 3 in 4 items gives 0, and advance searches
	 * upward.
	 */
	public void playNext(String from) {
		final ScheduleInfo current = getCurrentInfo();
		if (current != null && current.priority != -1) { // 播放状态纠正到下一个，非IDLE
			int index = (current.priority + 1) % items.size();
			nextIndex = index;
			lastSelectedKey = items.get(index).key;
		}
		advance(from, true, true, true);
	}
	
	/**
	 * recycle is false, so a queued next info already holding the chosen item is kept and only its
	 * start mode may change.
	 */
	public void restartCurrent(String from) {
		advance(from, false, true, false);
	}

	/**
	 * Marks the current item [+], the queued next [-], nextIndex [#], and others [ ], followed by
	 * describeItem, which appends "null" unless overridden.
	 */
	@Override
	public void dump(StringBuilder builder, String indent) {
		if (getItems().isEmpty()) {
			builder.append(indent).append("No sections\n");
			return;
		}
		ScheduleInfo cur = getCurrentInfo();
		ScheduleInfo next = getNextInfo();
		int nextIndex = getNextIndex();
		List<Data> items = getItems();
		int itemCount = items.size();
		for (int i = 0; i < itemCount; i++) {
			Data item = items.get(i);
			builder.append(indent);
			if (cur != null && cur.item.getData() == item) {
				builder.append("[+]");
			} else if (next != null && next.item.getData() == item) {
				builder.append("[-]");
			} else if (nextIndex == i) {
				builder.append("[#]");
			} else {
				builder.append("[ ]");
			}
			builder.append(describeItem(item, null));
			builder.append('\n');
		}
	}

	/**
	 * force is set when the current item must be replaced: recycle, an unbound current info, or a
	 * current item that is unplayable or in state 7. The scan then takes the first playable item
	 * from deltaBegin in the chosen direction. A forced pick, or one with no current info, gets
	 * start mode 2; otherwise it gets 1.
	 */
	private void advance(String from, boolean recycle, boolean up, boolean deleteNextItem) {
		if (items.isEmpty()) {
			resetInfo(from);
			return;
		}
		// onOkChanged calls restartCurrent once the scheduler reports ok again.
		if (!getOkToPlay()) {
			return;
		}
		
		boolean force = false;
		int direction = up ? 1 : -1;
		
		final int size = items.size();
		int index = -1;
		int deltaBegin;
		boolean clearNext;
		
		ScheduleInfo current = getCurrentInfo();
		if (current != null && current.priority != -1) {
			Data data = (Data) current.item.getData();
			index = current.priority;
			// priority must still point at the playing item; a list that changed without rebinding
			// throws here.
			if (!DeviceUtils.equalsSafe(items.get(index %  size).id, data.id)) {
				throw new RuntimeException("Playing index changed unexpected! ");
			}
			if (recycle) {
				force = true;
			}
			else {
				// state 7: item failed
				force =  !isPlayable(data) || current.item.getState() == 7;
			}
		}
		else if (current != null) {
			force = true;
		}
		else {
			force = recycle;
		}
		
		// Search from nextIndex when set, else from the first item, else from the one after the
		// current item.
		if (nextIndex != -1) {
			deltaBegin = nextIndex;
		} else if (index == -1) {
			deltaBegin = 0;
		} else {
			deltaBegin = (index + 1 + size) % size;
		}
		
		Data chosen = null;
		for (int i = 0; i < size; i++) {
			// Visits each position once in either direction: deltaBegin 1, size 4 and direction -1
			// give 1, 0, 3, 2.
			int position = (i * direction + deltaBegin + size) % size;
			Data data = items.get(position);
			if (isPlayable(data)) {
				index = position;
				chosen = data;
				break;
			}
		}

		// With no playable item anywhere, the scheduled state is reset.
		if (chosen == null) {
			resetInfo(from);
			return;
		}
		
		ScheduleInfo nextInfo = getNextInfo();
		if (nextInfo != null) {
			Data nextData = (Data) nextInfo.item.getData();
			// The queued next info is reused only if it holds the chosen item, is playable and is
			// not in state 7.
			clearNext = !isPlayable(nextData)
					|| !DeviceUtils.equalsSafe(nextData.id, chosen.id)
					|| nextInfo.item.getState() == 7;
		}
		else {
			clearNext = true;
		}
		
		int startMode = (force || current == null || recycle) ? 2 : 1;
		if (startMode == 2) {
			//记录为播放下一个
			nextIndex = index;
			lastSelectedKey = items.get(index).key;
		}
		
		// recycle always replaces the queued info with a new player built with the saved
		// playedMillis.
		if (clearNext || recycle) {
			PlayerItem<?> player = createItemPlayer(chosen, playedMillis);

			if (deleteNextItem) {
				player.onDetach();
			}
			
			schedule(player).setStartMode(startMode).setStopMode(1).setIndex(index).play(from);
		} 
		else {
			if (deleteNextItem) {
				nextInfo.item.onDetach();
			}
			
			// If the start mode is unchanged, listeners are not notified.
			if (nextInfo.startMode == startMode) {
				//没有变化，直接返回
				return;
			}
			nextInfo.startMode = startMode;
			notifyInfoChanged(from);
		}
	}

	/**
	 * Wraps at the end (4 of 5 becomes 0) and keeps lastSelectedKey in step; on an empty list it
	 * sets nextIndex to 0 and clears the key.
	 */
	private void incrementIndex() {
		nextIndex++;
		if (nextIndex >= items.size()) {
			nextIndex = 0;
		}
		if (items.isEmpty()) {
			lastSelectedKey = null;
		} else {
			lastSelectedKey = items.get(nextIndex).key;
		}
	}

	@Override
	protected void onItemEvent(PlayerItem<?> item, int what, Object extra) {
		switch (what) {
			case 4: // started
				Data data = (Data) item.data;
				// Timing restarts only for a different key, so a restarted item keeps the
				// playedMillis that onOkChanged accumulated.
				if (currentKey == null || !currentKey.equals(data.key)) {
					lastStartTime = SystemClock.elapsedRealtime();
					playedMillis = 0;
					currentKey = data.key;
				}
				incrementIndex();
				break;
			case 5: // stopped
				Data stopData = (Data) item.data;
				if (currentKey != null && currentKey.equals(stopData.key)) {
					// Zeroes both timing fields, so the next player for this key is created with
					// playedMillis 0.
					playedMillis = lastStartTime = 0;
				}
				{
					ScheduleInfo current = getCurrentInfo();
					// nextIndex wrapping to 0 while the last item is current means one full pass of
					// the list ended.
					if (nextIndex == 0 && current != null && current.item == item && current.priority == items.size() - 1) {
						handleEnd("play-end");
					}
				}
				// With no queued next info, selection runs again so something follows.
				if (getNextInfo() == null) {
					restartCurrent("item-play-end");//没有下一个了，重新播放
				}
				break;
			case 7: { // failed
				ScheduleInfo current = getCurrentInfo();
				ScheduleInfo next = getNextInfo();
				if (current != null && item == current.item) {
					// Skip past a failed item that nextIndex was about to select.
					if (current.priority == nextIndex) {
						incrementIndex();
					}
				}
				else if (next != null && next.priority == nextIndex) {
					incrementIndex();
				}
				// A failure at the last index counts as the end of a pass; elsewhere selection
				// simply runs again.
				if (current != null && current.item == item) {
					if (current.priority == items.size() - 1) {
						handleEnd("playing-error");
					}
					else {
						restartCurrent("playing-error");
					}
				}
				if (next != null && next.item == item) {
					if (next.priority == items.size() - 1) {
						handleEnd("next-error");
					}
					else {
						restartCurrent("next-error");
					}
				}
				break;
			}
		}
	}

	/**
	 * Update 1 triggers restartCurrent to prepare what follows, except on the last item when
	 * repeat is off or repeatCount has reached repeatLimit; Integer.MAX_VALUE means no limit.
	 */
	@Override
	protected void onItemUpdated(PlayerItem<?> item, int what, Object extra) {
		switch (what) {
			case 1:{
				ScheduleInfo current = getCurrentInfo();
				if (current != null && current.item == item && current.priority == items.size() - 1) {
					if (!repeat) {
						break; //无需重复播放
					}
					if (repeatLimit != Integer.MAX_VALUE && repeatCount >= repeatLimit) {
						break; //到达播放重复次数上限
					}
				}
				restartCurrent("itemReadyPrepareOther");
			} break;
		}
	}

	/**
	 * E.g. with repeatLimit 2, the first end sets the count to 1 and play continues; the second
	 * reaches 2 and hits the limit. A repeating list is then reloaded with limit 0, which resets
	 * repeatCount, so onIndexChanged receives 0.
	 */
	private void handleEnd(String from) {
		repeatCount++;
		
		if (repeatLimit == Integer.MAX_VALUE || repeatCount < repeatLimit) {
			restartCurrent(from);
		} else {
			if (repeat) {
				// The copy is required because loadItems clears items before adding the given
				// list.
				loadItems(new ArrayList<>(items),
					0, 0, true, ("repeat-count-match-" + repeatCount + "-") + from);
			}
			else {
				ScheduleInfo currentInfo = getCurrentInfo();
				if (currentInfo != null) {
					currentInfo.stopMode = 3;
				}
				notifyInfoChanged("list-never-stop-" + from);
			}
		}
		onIndexChanged(repeatCount);
	}

	/**
	 * When ok turns false while the current item is in state 4, nextIndex goes back to that item
	 * and its elapsed time is added to playedMillis so it can resume. When ok returns, an active
	 * clock restarts and playback is rescheduled.
	 */
	@Override
	protected void onOkChanged(boolean ok, ScheduleInfo oldInfo) {
		ScheduleInfo current = getCurrentInfo();
		if (!ok && oldInfo != null && current != null && current.item.getState() == 4) {
			nextIndex = current.priority;
			lastSelectedKey = ((CacheItem) current.item.data).key;
			if (lastStartTime > 0 && currentKey != null) {
				playedMillis += SystemClock.elapsedRealtime() - lastStartTime;
			}
		}
		if (ok) {
			if (lastStartTime > 0) {
				lastStartTime = SystemClock.elapsedRealtime();
			}
			restartCurrent("okPlay");
		}
	}

	/**
	 * playedMillis is the time already played; it is 0 or -1 when nothing has been recorded.
	 */
	protected abstract PlayerItem<?> createItemPlayer(Data data, long playedMillis);

	protected String describeItem(Data data, CacheManager cacheManager) {
		return null;
	}

	protected void onIndexChanged(int index) {
	}

	/**
	 * advance skips items rejected here; the default accepts all of them.
	 */
	protected boolean isPlayable(Data item) {
		return true;
	}
}
