/*
 * Hosts one WebView for a Unity game, placed in a full-screen FrameLayout added over the current
 * Unity activity's content. AddWebView must run first; until it has created the view, and again
 * after Close destroys it, the other methods do nothing. Every public call posts its work to the
 * UI thread, and load errors and closing are reported back to the Unity object named in AddWebView
 * through UnitySendMessage. The frame layout is created once and kept, so AddWebView can build a
 * new view after Close.
 */
package com.lorbeza.ludianet.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class GameWebView
{
	private WebView m_webViewInstance;
	private String m_webViewObjectName;
	private boolean m_isOpen;
	private FrameLayout m_frameWebViewlayout = null;
	/**
	 * Shared by the frame and the WebView, so both fill their parent until SetRect replaces the
	 * view's params.
	 */
	private final FrameLayout.LayoutParams m_webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
	
	private WebEventHandler m_webEventHandler;

	public boolean IsInitialized()
	{
		return (m_webViewInstance != null);
	}

	/**
	 * Adds an empty, focusable layer to the activity; called only while m_frameWebViewlayout is
	 * still null.
	 */
	private FrameLayout InitWebViewFrameLayout(Activity activity,FrameLayout.LayoutParams webViewLayoutParams) 
	{
		FrameLayout layout = new FrameLayout(activity);
		activity.addContentView(layout, webViewLayoutParams);
		layout.setFocusableInTouchMode(true);
		layout.setFocusable(true);
		return layout;
	}
	
	
	public void AddWebView(final String objectName) 
	{
		// Stored on the caller's thread before the view exists; it names the Unity target for
		// every later callback.
		m_webViewObjectName = objectName;
        
        UnityPlayer.currentActivity.runOnUiThread (
        	new Runnable () {
                public void run () {
            		// A repeated call keeps the existing view instead of stacking a second one.
            		if(IsInitialized() == true)
					{
						return;
					}
            		
            		final WebView webView = new WebView(UnityPlayer.currentActivity);
            		// Starts hidden; SetVisible(true) makes it appear.
            		webView.setVisibility(View.GONE);
					webView.setFocusable(true);
					webView.setFocusableInTouchMode(true);
					webView.getSettings().setJavaScriptEnabled(true);					
					webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
					
					
					if(m_frameWebViewlayout == null)
					{
						m_frameWebViewlayout = InitWebViewFrameLayout(UnityPlayer.currentActivity,m_webViewLayoutParams);	
					}
					
					m_frameWebViewlayout.addView(webView,m_webViewLayoutParams);
					
					m_webEventHandler = new WebEventHandler();
					webView.setWebViewClient(m_webEventHandler);
					m_isOpen = true;
					m_webViewInstance = webView;
					
					// With multiple windows enabled, links that open a new window reach
					// onCreateWindow below instead of loading in place.
					webView.getSettings().setSupportMultipleWindows(true);
					
					webView.setWebChromeClient(new WebChromeClient()
					{
					   @Override
					   public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
					   {
							// Takes the URL of the link under the touch and hands it to another
							// app with ACTION_VIEW; returning false tells the WebView no window
							// was created.
							String url = view.getHitTestResult().getExtra();
							// A window opened by script has no link under the finger, so no URL.
							if (url != null)
							{
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                   	   		view.getContext().startActivity(i);
							}
                        	                    	   
					   		return false;
					   }
					});
					
                }
            }
        );
	}


	/**
	 * Activity.runOnUiThread runs the task at once when already on the UI thread, so the call from
	 * Close still sees the view and sends its message before the view is cleared.
	 */
	public void call(final String methodName,final String message) 
	{
		UnityPlayer.currentActivity.runOnUiThread (
        	new Runnable () {
                public void run () {
					if(IsInitialized() == true)
					{
						UnityPlayer.UnitySendMessage(m_webViewObjectName,methodName,message);
					}
                }
            }
        );
		
	}
	
    /**
     * Reports load errors to Unity as CallOnError with the description text, and keeps every
     * navigation inside this WebView by loading it here and returning true.
     */
    private class WebEventHandler extends WebViewClient 
	{			 
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			call("CallOnError",description);	
		}	
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
		{		
			if (view == null)
			{
       		 return false;
           }
       	  m_webViewInstance.loadUrl(request.getUrl().toString());       	  
        
			return true;
		}
	}
	
	/**
	 * Margins are in pixels and shrink the full-size view; e.g. SetRect(0, 100, 0, 0) leaves a
	 * 100-pixel band above the page. Calls before the view exists are dropped.
	 */
	public void SetRect(int left,int top,int right,int bottom)
	{
		final FrameLayout.LayoutParams marginsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		marginsParams.setMargins(left,top,right,bottom);
		
        UnityPlayer.currentActivity.runOnUiThread (
        	new Runnable () {
                public void run () {
                	if(IsInitialized() == false)
                	{
						return;
                    }
                    m_webViewInstance.setLayoutParams(marginsParams);
                }
            }
        );

	}
	
	
    public void SetVisible(final boolean visibility) 
	{
		UnityPlayer.currentActivity.runOnUiThread (
        	new Runnable () {
                public void run () {
                	if(IsInitialized() == false)
					{
						return;
					}
					
					if(visibility == true)
					{
						m_webViewInstance.setVisibility(View.VISIBLE);
					}
					else
					{
						m_webViewInstance.setVisibility(View.GONE);
					}
                }
            }
        );

	}	
		
	/**
	 * A URL sent before the view is created is dropped, not queued.
	 */
	public void OpenUrl(final String url) 
	{
		UnityPlayer.currentActivity.runOnUiThread (
			new Runnable () {
				public void run () {
			
					if(IsInitialized() == true)
					{
						m_webViewInstance.loadUrl(url);
					}
				}
			}
		);
	}
	
	
	/**
	 * Notifies Unity first, then stops loading, detaches the view from the layout and destroys it;
	 * clearing the field last makes IsInitialized report false afterwards.
	 */
	public void Close()
	{
		UnityPlayer.currentActivity.runOnUiThread (
			new Runnable () {
				public void run () {
					if(IsInitialized() == true)
					{
						call("CallOnClose","");
						m_isOpen = false;
						m_webViewInstance.stopLoading();			
						m_frameWebViewlayout.removeView(m_webViewInstance);
						m_webViewInstance.destroy();
						m_webViewInstance = null;
					}
				}	
			}
		);
	}
	
	/**
	 * Checked on the calling thread and again on the UI thread, because a Close posted in between
	 * can clear the view.
	 */
	public final void Refresh()
	{
		if (IsInitialized() == false)
		{
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread (
			new Runnable () {
				public void run () {
					if(IsInitialized() == true)
					{
						m_webViewInstance.reload();
					}
				}	
			}
		);
	}

								
}
