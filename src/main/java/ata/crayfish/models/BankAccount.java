/*
 * Holds a user's chip balance and points and reports every change to registered BankListeners. The
 * four deposit and withdraw methods always notify, while updateBalance and updatePoints notify
 * only when the value actually differs. updateFrom merges the other account's listeners before
 * copying values, so those listeners also hear the resulting changes. The listener set is created
 * on the first add and is kept out of JSON.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.listeners.BankListener;

import java.util.HashSet;
import java.util.Set;

public class BankAccount extends Model {
	
	public long points;
	public long balance;
	
	/**
	 * Null until the first listener is added, and each notifier checks for null, so an account
	 * with no listeners fires nothing. Being a HashSet, a listener added twice is notified once.
	 */
	@JsonModel.NotJson private Set<BankListener> listeners;
	
	public BankAccount() {
		
	}
	
	public BankAccount(long initialBalance) {
		balance = initialBalance;
	}
	
	/**
	 * There is no floor check, so withdrawing more than the balance leaves it negative, and
	 * listeners receive that negative value.
	 */
	public void withdraw(long value) {
		balance -= value;
		onBalanceChanged();
	}
	
	public void withdrawPoints(long value) {
		points -= value;
		onPointsChanged();
	}
	
	public void deposit(long value) {
		balance += value;
		onBalanceChanged();
	}
	
	public void depositPoints(long value) {
		points += value;
		onPointsChanged();
	}
	
	public void addBankListener(BankListener listener){
		if(listeners == null){
			listeners = new HashSet<BankListener>();
		}
		
		listeners.add(listener);
	}
	
	public void removeBankListener(BankListener listener){
		if(listeners != null){
			listeners.remove(listener);
		}
	}

	public void onBalanceChanged(){	
		if(listeners != null){
			for(BankListener listener: listeners){
				listener.onBalanceChanged(balance);
			}
		}
	}
	
	public void onPointsChanged(){
		if(listeners != null){
			for(BankListener listener: listeners){
				listener.onPointsChanged(points);
			}
		}
	}
	
	/**
	 * Listeners are merged before values are copied so the incoming listeners are notified too.
	 * Example: this balance is 100 and the other is 150, so the balance becomes 150 and every
	 * listener, merged ones included, receives 150. If both are 100, nobody is notified.
	 */
	public void updateFrom(BankAccount bankAccount){
		if(bankAccount.listeners != null){
			if(listeners == null){
				listeners = new HashSet<BankListener>();
			}
			
			listeners.addAll(bankAccount.listeners);
		}
		
		updateBalance(bankAccount.balance);
		updatePoints(bankAccount.points);
	}
	
	public void updateBalance(long balance){
		if(this.balance != balance){
			this.balance = balance;
			onBalanceChanged();
		}
	}
	
	public void updatePoints(long points){
		if(this.points != points){
			this.points = points;
			onPointsChanged();
		}
	}
}
