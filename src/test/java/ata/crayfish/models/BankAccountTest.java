/*
 * Records every event a BankListener hears while bets change a local account and while
 * LoginUser.updateBankAccount applies a server's account over it.
 */
package ata.crayfish.models;

import static org.junit.Assert.assertEquals;

import ata.crayfish.listeners.BankListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BankAccountTest {
	@Test
	public void everyBetIsHeardButAServerUpdateOnlyWhenItChangesSomething() {
		final List<String> heard = new ArrayList<String>();
		BankListener listener = new BankListener() {
			public void onBalanceChanged(long balance) { heard.add("balance " + balance); }
			public void onPointsChanged(long points) { heard.add("points " + points); }
		};
		BankAccount account = new BankAccount(1000);
		account.addBankListener(listener);

		// Traced: 1000 less 100 is heard as 900; withdrawing 0 points is still heard as points 0;
		// depositing 250 is heard as 1150. The server's 1150 then matches and is not heard again,
		// so only its 5 points add an event.
		account.withdraw(100);
		account.withdrawPoints(0);
		account.deposit(250);

		// The user's account takes the server's values and keeps its own listeners.
		LoginUser user = new LoginUser();
		// Handing over the local account first gives the user an account that has the listener,
		// which the later server values must reach.
		user.updateBankAccount(account);
		BankAccount server = new BankAccount(1150);
		server.points = 5;
		user.updateBankAccount(server);

		assertEquals(1150, user.bankAccount.balance);
		assertEquals(5, user.bankAccount.points);
		assertEquals(Arrays.asList("balance 900", "points 0", "balance 1150", "points 5"), heard);
	}
}
