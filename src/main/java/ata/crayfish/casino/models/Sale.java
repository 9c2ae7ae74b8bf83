package ata.crayfish.casino.models;

import android.os.CountDownTimer;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.CasinoApplication;

import java.util.HashSet;
import java.util.Set;

public class Sale extends Model {
	
	// json members
	public long startDate;
	public long endDate;
	public String description;
	public int percentIncrease;
	/**
	 * Stays 1.0 when the JSON omits it.
	 */
	@JsonModel.Optional
	public double happyPeriodModifier = 1.0;
	
	/**
	 * Created by the first addSaleListener call. It is null until then, which the timers check.
	 */
	private Set<SaleListener> listeners;
	
	public interface SaleListener {
		/**
		 * Called when the sale becomes active during or after having been added as a SaleListener
		 */
		public void onSaleStarted();
		
		/**
		 * Called each second that the sale is active
		 * @param timeRemaining The number of seconds remaining in the sale
		 */
		public void onSaleTick(long timeRemaining);
		
		/**
		 * Called when the sale ends while being listened to
		 */
		public void onSaleEnded();
	}
	
	/**
	 * Starts countdown timers from server time in seconds. During the sale it ticks each second
	 * until endDate. Before the sale it waits until startDate, notifies listeners and calls run
	 * again. After endDate no timer starts. Each call starts new timers.
	 */
	public Sale run() {
		
		final CasinoApplication theApp = CasinoApplication.sharedApplication;
		long currentServerTime = theApp.getCurrentServerTime();
		
		// if sale is currently active
		if (currentServerTime >= startDate && currentServerTime < endDate) {
			
			// create a timer for the period of time remaining
			long millis = (this.endDate - currentServerTime) * 1000;
			new CountDownTimer(millis, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					// alert all sale listeners that a tick happened
					if (listeners != null) {
						for (SaleListener listener : listeners) {
							// The time sent to listeners comes from server time, not
							// millisUntilFinished.
							listener.onSaleTick(Sale.this.endDate - CasinoApplication.sharedApplication.getCurrentServerTime());
						}
					}
				}
				
				@Override
				public void onFinish() {
					// alert all sale listeners that the sale ended
					if (listeners != null) {
						for (SaleListener listener : listeners) {
							listener.onSaleEnded();
						}
					}
				}
			}.start();
		}
		
		// if sale is in the future
		if (currentServerTime < startDate) {
			
			// create a timer for the period of time until the sale starts
			long millis = (this.startDate - currentServerTime) * 1000;
			new CountDownTimer(millis, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {}
				
				@Override
				public void onFinish() {
					// alert all sale listeners that the sale started
					if (listeners != null) {
						for (SaleListener listener : listeners) {
							listener.onSaleStarted();
						}
					}
					
					// call run() again to create a new timer for the period of time remaining in the sale
					run();
				}
			}.start();
		}
		
		return this;
	}
	
	/**
	 * Add a listener for the sale. If the sale is currently active and the listener was not added before, onSaleStarted is called immediately.
	 * @param listener The listener to add.
	 */
	public void addSaleListener(SaleListener listener) {
		if (listener == null)
			return;
		
		if (listeners == null) {
			listeners = new HashSet<Sale.SaleListener>();
		}
		long currentServerTime = CasinoApplication.sharedApplication.getCurrentServerTime();
		// if the sale currently is on sale and has not been observed, alert the listener that the sale started
		if (currentServerTime >= startDate && currentServerTime < endDate && !listeners.contains(listener))
			listener.onSaleStarted();
		
		listeners.add(listener);
	}
	
	/**
	 * Removes a listener from the sale
	 * @param listener The listener to remove
	 */
	public void removeSaleListener(SaleListener listener) {
		if (listener == null || listeners == null)
			return;
		
		listeners.remove(listener);
	}
	
	/**
	 * Checks if the sale is currently active.
	 * @return Whether or not this sale is currently active.
	 */
	public boolean isOnSale() {
		long currentServerTime = CasinoApplication.sharedApplication.getCurrentServerTime();
		// Same window as run: startDate is inclusive and endDate is exclusive.
		return (currentServerTime >= startDate && currentServerTime < endDate);
	}
}
