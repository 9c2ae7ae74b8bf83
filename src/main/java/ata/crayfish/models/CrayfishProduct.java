/*
 * A store product whose optional promotion timing drives PromoListeners through Android
 * CountDownTimers. If the promo is live, run() starts a timer that ticks each second with the
 * seconds left and ends the promo at promoEndTime. If the promo has not begun, run() waits until
 * promoStartTime, announces the start, then calls itself again to start the live timer.
 * addPromoListener tells a new listener at once when the promo is already live, and stop() reports
 * the end and cancels any timer. Times are server-time seconds.
 */
package ata.crayfish.models;

import android.os.CountDownTimer;

import ata.core.meta.JsonModel;
import ata.core.models.Product;
import ata.crayfish.CrayfishApplication;

import java.util.HashSet;
import java.util.Set;

public class CrayfishProduct extends Product{
	
	@JsonModel.Optional
	public int groupBonusBalance;
	
	@JsonModel.Optional
	public int groupBonusPoints;
	
	@JsonModel.Optional
	public int groupHappyPeriod;
	
	public int salePercent;
	public int membershipDays;
	
	public boolean showPopup;
	
	public String promoId;
	public long promoStartTime;
	public long promoEndTime;
	public String promoPopupImage;
	public String promoStoreImage;
	public String message;
	public int promoType;
	
	public static final int TYPE_STARTER = 1;
	public static final int TYPE_VALUE = 3;
	public static final int TYPE_DAILY = 2;
	public static final int TYPE_TOURNAMENT = 3;
	public static final int TYPE_SALE = 4;
	
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_POPULAR = 2;
	
	
	/**
	 * This is created only by addPromoListener, and only when promoId is set. Until then every
	 * notifier skips it.
	 */
	private Set<PromoListener> listeners;
	CountDownTimer timer;
	public int productType;
	public long productBalance;
	public long productPoints;
	
	/**
	 * Builds a bare sale banner that carries only a type and an end time. Its promoId stays null,
	 * so run() returns at once and addPromoListener ignores listeners.
	 */
	public static CrayfishProduct getSaleBanner(long promoEndTime) {
		CrayfishProduct salePromoBanner = new CrayfishProduct();
		salePromoBanner.promoType = TYPE_SALE;
		salePromoBanner.promoEndTime = promoEndTime;
		
		return salePromoBanner;
	}

	public CrayfishProduct run(){
		// A product with no promo id, or with no end time, starts no timer.
		if(promoId == null || promoEndTime == 0){
			return this;
		}
		
		long currentTime = CrayfishApplication.sharedApplication.getCurrentServerTime(); 
		
		// Example: start 100, end 160, now 130 gives a 30000 ms timer whose ticks report 160 minus
		// the current server time, about 30, 29 and so on. If now is 90, run() waits 10000 ms
		// first. If now is 160 or later, no timer starts.
		if(currentTime >= promoStartTime && currentTime < promoEndTime){
			
			timer = new CountDownTimer((promoEndTime - currentTime)*1000, 1000){
				
				@Override
				public void onFinish() {
					endPromo();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					if(listeners != null){
						
						for(PromoListener listener: listeners){
							
							listener.onPromoTick((CrayfishProduct.this.promoEndTime - CrayfishApplication.sharedApplication.getCurrentServerTime()));
							
						}
					}
				}
				
			}.start();
			
		}else if(currentTime < promoStartTime){
			
			// When run() recurs from onFinish it overwrites timer with the live timer, so stop()
			// cancels whichever phase is running.
			timer = new CountDownTimer((promoStartTime - currentTime)*1000, 1000){
				
				@Override
				public void onFinish() {
					if(listeners != null){
						for(PromoListener listener: listeners){
							listener.onPromoStarted();
						}
					}
				
					run();
				}

				@Override
				public void onTick(long millisUntilFinished) {}
				
			}.start();
		}
		
		return this;
	}
	
	
	private void endPromo(){
		if(listeners != null){
			for(PromoListener listener: listeners){
				listener.onPromoEnded();
			}
		}
	}
	
	/**
	 * Tells listeners the promo ended before the timer is cancelled. With no timer, they are
	 * told the promo ended directly.
	 */
	public void stop(){
		// Listeners hear the end whether or not a timer is running. Clearing the field makes a
		// later stop() skip the cancel.
		if(timer != null){
			endPromo();
			timer.cancel();
			timer = null;
		}else{
			endPromo();
		}
	}
	
	public void addPromoListener(PromoListener listener){
		
		// A product without a promo id takes no listeners, which matches run() never timing it.
		if(promoId == null){
			return;
		}
		
		if(listener == null){
			return;
		}
		
		
		if(listeners == null){
			listeners = new HashSet<PromoListener>();
		}
		
		long currentTime = CrayfishApplication.sharedApplication.getCurrentServerTime();		
		
		// An end time of 0 counts as live, so an open-ended promo announces its start to each new
		// listener. The contains check keeps an already registered listener from hearing
		// onPromoStarted again.
		if((currentTime >= promoStartTime && currentTime < promoEndTime) || promoEndTime == 0){
		
			if(!listeners.contains(listener)){
				listener.onPromoStarted();
			}
			
		}
		
		listeners.add(listener);
	}
	
	public void removePromoListener(PromoListener listener){
		
		if(promoId == null){
			return;
		}
		
		if(listener == null){
			return;
		}
		
		if(listeners != null){
			
			listeners.remove(listener);
		}
	}
	
	public static interface PromoListener{
		
		public void onPromoStarted();
		public void onPromoTick(long timeLeft);
		public void onPromoEnded();
		
	}
}
