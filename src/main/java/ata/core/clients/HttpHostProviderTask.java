/*
 * Resolves a host name into a list of addresses for HttpHostProviderResult, with a fallback for
 * when DNS fails. Names ending in .xip.io become a single address built from their last four
 * labels. Other names are fully resolved and shuffled, and their address strings are saved in
 * shared preferences under the host name. On UnknownHostException the saved list is used instead,
 * or the app's ip_cache string-array resource if nothing was saved. Either list is shuffled and
 * then parsed back into addresses.
 */
package ata.core.clients;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ata.core.ATAApplication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Looks up host names to retrieve a shuffled list of hosts.
 */
class HttpHostProviderTask implements Callable<HttpHostProviderResult> {
	
	private static final String IP_ADDRESS_CACHE = "remote_client_address_cache";
	private final String mHost;
	private final static String IP_ADDRESS_CACHE_DELIMITER = ",";

	public HttpHostProviderTask(String host) {
		mHost = host;
	}

	@Override
	public HttpHostProviderResult call() throws Exception {
		try {
			if(mHost.endsWith(".xip.io")) {
				String[] tokens = mHost.substring(0, mHost.length()-7).split("\\.");
				final String finalHost = tokens[tokens.length-4]+"."+tokens[tokens.length-3]+"."+tokens[tokens.length-2]+"."+tokens[tokens.length - 1];
				InetAddress addr = InetAddress.getByName(finalHost);
				// The address keeps the numeric bytes but carries the original xip.io name as its
				// host name.
				addr = InetAddress.getByAddress(mHost, addr.getAddress());
				return new HttpHostProviderResult(Collections.singletonList(addr));

			} else {
				List<InetAddress> inetAddress = Arrays.asList(InetAddress.getAllByName(mHost));
				
				// Shuffle the addresses, then cache them for lookups that fail later
				Collections.shuffle(inetAddress);
				// Iterables.transform gives a lazy view, so the address strings are only built
				// when the posted runnable joins them.
				final Iterable<String> hosts = Iterables.transform(inetAddress, new Function<InetAddress, String>() {
					@Override
					public String apply(InetAddress input) {
						if(input != null) return input.getHostAddress();
						return null;
					}
				});
				// The cache write runs later on the main looper. call returns without waiting, so
				// the cache may not be written yet when the result is used.
				new Handler(Looper.getMainLooper()).post( new Runnable() {
					public void run() {
						String inetList = TextUtils.join(IP_ADDRESS_CACHE_DELIMITER, hosts);
						ATAApplication.sharedApplication.getSharedPreferences(IP_ADDRESS_CACHE, Context.MODE_PRIVATE)
								.edit().putString(mHost, inetList).commit();
					}
				});
				return new HttpHostProviderResult(inetAddress);
			}
		} catch(UnknownHostException e){
			List<String> inetAddressList;
			String inetString = ATAApplication.sharedApplication.getSharedPreferences(IP_ADDRESS_CACHE, Context.MODE_PRIVATE)
					.getString(mHost, "");
			if(!inetString.equals("")) {
				// Splits on the same delimiter used when the list was saved, giving one address
				// string per host.
				inetAddressList = Arrays.asList(inetString.split(IP_ADDRESS_CACHE_DELIMITER));
			} else {
				ATAApplication.sharedApplication.metaData.realm();
				final Resources res = ATAApplication.sharedApplication.getResources();
				inetAddressList = Arrays.asList(res.getStringArray(res.getIdentifier("ip_cache", "array", ATAApplication.sharedApplication.getPackageName())));
			}
			Collections.shuffle(inetAddressList);
			// Lists.transform is a lazy view, so each string is parsed only when the result
			// iterates to it. A string that does not parse throws AssertionError at that point,
			// not here.
			List<InetAddress> inetAddresses = Lists.transform(inetAddressList, new Function<String, InetAddress>() {
				@Override
				public InetAddress apply(String input) {
					try {
						if(input != null) return InetAddress.getByName(input);
					} catch (UnknownHostException f) {
						throw new AssertionError(f);
					}
					return null;
				}
			});
			return new HttpHostProviderResult(inetAddresses);
		}
	}	
}
