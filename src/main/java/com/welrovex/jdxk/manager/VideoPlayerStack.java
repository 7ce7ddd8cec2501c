/*
 * Tracks video players as a stack of weak references with the newest at the head. push adds on
 * top, peek and pop read the top, and releaseAll calls onStart on each player as it pops it. A
 * player collected while still listed shows up as null from peek and pop.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.widget.video.JdxkBaseVideoView;
import com.welrovex.jdxk.widget.video.VideoPlayerListener;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

//播放器栈
public class VideoPlayerStack {

	private static VideoPlayerStack instance;
	
	public LinkedList<WeakReference<VideoPlayerListener>> stack;
	private VideoPlayerStack(){
		if(stack == null){
			stack = new LinkedList<WeakReference<VideoPlayerListener>>();
		}
	}
	public static synchronized VideoPlayerStack getInstance(){
		if(null == instance){
			instance = new VideoPlayerStack();
		}
		return instance;
	}
	
	public void push(VideoPlayerListener listener){
		stack.push(new WeakReference<VideoPlayerListener>(listener));
	}
	public void reposition(VideoPlayerListener listener){
		// Fullscreen listeners are left where they are.
		if(listener.getScreenType() != JdxkBaseVideoView.SCREEN_FULLSCREEN){
			int i;
			int index=-1;
			// Index 0, the top, is skipped. The lowest entry with the same URL is swapped in place
			// for a reference to this listener.
			for(i=1;i<stack.size();i++){
				VideoPlayerListener lis = stack.get(i).get(); 
				if(lis != null && listener.getUrl().equals(lis.getUrl())){
					index = i;
				}
			}
			if(-1 != index){
				stack.remove(index);
				if(index >= stack.size()){
					stack.addLast(new WeakReference<VideoPlayerListener>(listener));
				}
				else{
					stack.add(index, new WeakReference<VideoPlayerListener>(listener));
				}
			}
		}
	}
	public VideoPlayerListener pop(){
		if(stack.size() == 0){
			return null;
		}
		return stack.pop().get();
	}
	public VideoPlayerListener peek(){
		if(stack.size() == 0){
			return null;
		}
		return stack.getFirst().get();
	}
	public void releaseAll(){
		VideoPlayerListener lis = peek();
		// The loop ends at an empty stack or at a top entry whose player was collected.
		while(lis != null){
			lis.onStart();
			pop();
			lis = peek();
		}
	}
}
