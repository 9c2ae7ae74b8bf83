/*
 * Binds fields marked with InjectView to the views whose ids they name, using reflection, for
 * activities, fragments, view controllers and list adapters. It can also save and restore the
 * scroll position or text of those views through a Bundle. ViewInjector scans a class hierarchy
 * once, when it is built, and makes one ViewMembersInjector per marked field. Its injectMembers
 * looks each id up in a View or an Activity. The activity and fragment bases take a snapshot in
 * onPause, and in onSaveInstanceState while resumed, keep it in stateBundle, copy it into
 * outState, and reapply it on resume. Injection must run before saving or restoring, because those
 * steps read fields through the holder recorded at injection.
 */
package ata.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.core.util.DebugLog;

import com.google.common.collect.ImmutableSet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Injector {
	
	/**
	 * Returns "Injector", which InjectorAdapter.getView uses as its log tag.
	 */
	public static String getTag(){
		return Injector.class.getSimpleName();
	}
	
	/**
	 * Runtime retention is needed because ViewInjector reads the annotation by reflection; value
	 * is the id passed to findViewById, and saveState adds the field to the save and restore list.
	 */
	@Target(value=ElementType.FIELD)
	@Retention(value=RetentionPolicy.RUNTIME)
	public @interface InjectView {
		int value();
		boolean saveState() default false;
	}
	
	/**
	 * Binds a subclass's marked fields either to a view that already exists or to a layout that is
	 * inflated and added to a parent.
	 */
	public static abstract class InjectorViewController {
		private final ViewInjector<InjectorViewController> viewInjector;
		protected final View view;
		public InjectorViewController(View view, Class<? extends Injector.InjectorViewController> viewType) {
			super();
			// Layout id 0 is never inflated here; viewType decides which class hierarchy is
			// scanned for fields.
			viewInjector = new ViewInjector<InjectorViewController>(view.getContext(), 0, viewType);
			viewInjector.injectMembers(view, this);
			this.view = view;
		}
		public InjectorViewController(ViewGroup parent, int layoutId, Class<? extends Injector.InjectorViewController> viewType) {
			super();
			viewInjector = new ViewInjector<InjectorViewController>(parent.getContext(), layoutId, viewType);
			// The view is inflated without attaching and then added to parent, so it sits in
			// parent before the ids are looked up.
			View view = viewInjector.injectView(parent, true);
			viewInjector.injectMembers(view, this);
			this.view = view;
		}
		/**
		 * Runs every lookup again against another view; fields whose ids are not found there keep
		 * their earlier values.
		 */
		protected void injectSubview(View subview){
			viewInjector.injectMembers(subview, this);
		}
		public View getView(){
			return view;
		}
	}
	
	public static abstract class InjectorActivity extends FragmentActivity {
		private ViewInjector<InjectorActivity> viewInjector;
		protected ViewGroup mContentView;
		/**
		 * Starts true, so before the first onResume, onSaveInstanceState keeps the stored bundle
		 * instead of taking a new snapshot.
		 */
		private AtomicBoolean isPaused = new AtomicBoolean(true);
		protected Bundle stateBundle = null;
		/**
		 * True when the activity is rebuilt from saved state; it stops onResume from replacing
		 * that bundle with a snapshot of freshly inflated views before onPostResume applies it.
		 */
		private boolean restorePending;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			this.stateBundle = savedInstanceState;
			restorePending = savedInstanceState != null;
			super.onCreate(savedInstanceState);
		}
		@Override
		protected void onResume() {
			isPaused.set(false);
			// Once views are injected, this reads the current views unless the bundle from onCreate
			// is still to be restored. onPostResume then applies the bundle.
			if(viewInjector != null && !restorePending){
				stateBundle = viewInjector.getSaveBundle();
			}
			super.onResume();
		}
		@Override
		public void setContentView(int layoutResID) {
			// The layout is inflated with no parent, and its root must be a ViewGroup or the cast
			// throws ClassCastException.
			setContentView((mContentView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null)));
			// The injector is built once, from the first layout and from getClass(); later
			// setContentView calls reuse its scanned fields.
			if(viewInjector == null){
				viewInjector = new ViewInjector<InjectorActivity>(this, layoutResID, getClass());
			}
			// The activity is the source, so ids are looked up with Activity.findViewById.
			viewInjector.injectMembers(this, this);
		}
		protected void injectSubview(View subview){
			viewInjector.injectMembers(subview, this);
		}
		@Override
		protected void onPostResume() {
			// After a rotation, onCreate stores the bundle and onResume skips its snapshot, so
			// this posts the saved values; after a plain pause, the onPause snapshot is applied
			// again.
			if(stateBundle != null && viewInjector != null){
				viewInjector.applySavedBundle(stateBundle);
			}
			// Cleared after the first post-resume, so later resumes take a fresh snapshot in
			// onResume.
			restorePending = false;
			super.onPostResume();
		}
		protected boolean isPaused(){
			return isPaused.get();
		}
		@Override
		protected void onPause() {
			isPaused.set(true);
			if(viewInjector != null){
				stateBundle = viewInjector.getSaveBundle();
			}
			super.onPause();
		}
		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// Once paused, the snapshot taken in onPause is the one saved.
			if(viewInjector != null && !isPaused()){
				stateBundle = viewInjector.getSaveBundle();
			}
			if(stateBundle != null){
				// The "viewstate-" keys are merged into outState before super adds the framework's
				// own state.
				outState.putAll(stateBundle);
			}
			super.onSaveInstanceState(outState);
		}
		
	}
	
	/**
	 * Same snapshot scheme as InjectorActivity, but injection happens in onViewCreated and
	 * restoring happens in onResume, with no pending flag.
	 */
	public static abstract class InjectorFragment extends Fragment {
		private ViewInjector<InjectorFragment> viewInjector;
		private AtomicBoolean isPaused = new AtomicBoolean(true);
		protected Bundle stateBundle = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			this.stateBundle = savedInstanceState;
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState){
			super.onViewCreated(view, savedInstanceState);
			if(viewInjector == null){
				// Layout id 0 because the fragment inflates its own view; the activity only
				// supplies the inflater's context. If the view is recreated, the same injector
				// injects the same fields again.
				viewInjector = new ViewInjector<InjectorFragment>(getActivity(), 0, getClass());
			}
			// Lookups go through the fragment's root view, so only ids inside it are found.
			viewInjector.injectMembers(view, this);
		}
		@Override
		public void onResume() {
			isPaused.set(false);
			super.onResume();
			// Runs on every resume. Like the activity, onPause takes a snapshot, so this reapplies
			// whatever onCreate, the last onPause or the last onSaveInstanceState stored.
			if(stateBundle != null && viewInjector != null){
				viewInjector.applySavedBundle(stateBundle);
			}
		}
		protected boolean isPaused(){
			return isPaused.get();
		}
		@Override
		public void onPause() {
			isPaused.set(true);
			if(viewInjector != null){
				stateBundle = viewInjector.getSaveBundle();
			}
			super.onPause();
		}
		@Override
		public void onSaveInstanceState(Bundle outState) {
			if(viewInjector != null && !isPaused()){
				stateBundle = viewInjector.getSaveBundle();
			}
			if(stateBundle != null){
				outState.putAll(stateBundle);
			}
			super.onSaveInstanceState(outState);
		}
		
	}
	
	public static class ViewInjector<ViewHolder> {
		
		private final int layoutId;
		private final LayoutInflater inflater;
		public Class<? extends ViewHolder> viewType;
		/**
		 * viewsForSaving holds the same objects as viewsForInjection, limited to saveState fields,
		 * so the holder set during injection is visible when saving.
		 */
		protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<Injector.ViewInjector<ViewHolder>.ViewMembersInjector>();
		protected ArrayList<ViewMembersInjector> viewsForSaving = new ArrayList<Injector.ViewInjector<ViewHolder>.ViewMembersInjector>();
		
		public ViewInjector(Context context, int layoutId, Class<? extends ViewHolder> viewType) {
			super();
			this.layoutId = layoutId;
			this.inflater = LayoutInflater.from(context);
			this.viewType = viewType;
			ImmutableSet.Builder<Field> builder = ImmutableSet.builder();
			Class<? extends ViewHolder> type = viewType;
			
			// Walks up to Object so that marked fields in superclasses are bound too; the
			// ImmutableSet drops duplicates and keeps the order of the scan.
			while(type != Object.class){
				for (Field field : type.getDeclaredFields()) {
					builder.add(field);
				}
				type = (Class<? extends ViewHolder>) type.getSuperclass();
			}
			for (Field field : builder.build()) {
				if (field.isAnnotationPresent(InjectView.class)) {
					// Lets private fields be written here and read later by the save and restore
					// code.
					field.setAccessible(true);
					InjectView annotation = field.getAnnotation(InjectView.class);
					ViewMembersInjector vmi = new ViewMembersInjector(field, annotation);
					viewsForInjection.add(vmi);
					if(annotation.saveState()){
						viewsForSaving.add(vmi);
					}
				}
			}
		
		}
		
		/**
		 * Inflates without attaching; parent only supplies the layout params.
		 */
		public View injectView(ViewGroup parent){
			return this.inflater.inflate(this.layoutId, parent, false);
		}
		public View injectView(ViewGroup parent, boolean putInParent){
			View v = this.inflater.inflate(this.layoutId, parent, false);
			if(putInParent){
				parent.addView(v);
			}
			return v;
		}
		/**
		 * viewSource must be a View or an Activity, otherwise ViewMembersInjector throws a
		 * RuntimeException.
		 */
		public void injectMembers(Object viewSource, ViewHolder viewHolder) {
			
			for (ViewMembersInjector vmi : viewsForInjection) {
				vmi.injectMembers(viewHolder, viewSource);
			}
		}
		
		/**
		 * The declared field type picks the branch, checked in this order: ListView, ScrollView,
		 * NestedScrollView, TextView. Fields of any other type save nothing. For example, a
		 * ListView with id 42 whose first visible row is 7, sitting 12 px above the top, gives
		 * viewstate-42-position = 7 and viewstate-42-offset = -12. EditText and Button extend
		 * TextView, so their text is saved.
		 */
		public Bundle getSaveBundle(){
			Bundle stateBundle = new Bundle();
			for (ViewMembersInjector vmi : this.viewsForSaving) {
				try {
					if(ListView.class.isAssignableFrom(vmi.field.getType())){
						ListView listView = (ListView) vmi.field.get(vmi.holder);
						if(listView != null){
							stateBundle.putInt("viewstate-"+vmi.annotation.value()+"-position", listView.getFirstVisiblePosition());
							
							View topChild = listView.getChildAt(0);
							// With no children laid out, the offset key is left out, and restoring
							// falls back to 0.
							if(topChild != null){
								stateBundle.putInt("viewstate-"+vmi.annotation.value()+"-offset", topChild.getTop());
							}
						}
					}else if(ScrollView.class.isAssignableFrom(vmi.field.getType())){
						ScrollView scrollView = (ScrollView) vmi.field.get(vmi.holder);
						if(scrollView != null){
							stateBundle.putInt("viewstate-"+vmi.annotation.value(), scrollView.getScrollY());
						}
					}else if(NestedScrollView.class.isAssignableFrom(vmi.field.getType())){
						NestedScrollView scrollView = (NestedScrollView) vmi.field.get(vmi.holder);
						if(scrollView != null){
							stateBundle.putInt("viewstate-"+vmi.annotation.value(), scrollView.getScrollY());
						}
					}else if(TextView.class.isAssignableFrom(vmi.field.getType())){
						TextView scrollView = (TextView) vmi.field.get(vmi.holder);
						if(scrollView != null){
							stateBundle.putString("viewstate-"+vmi.annotation.value(), scrollView.getText().toString());
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return stateBundle;
		}
		
		/**
		 * Each restore is queued with View.post, so it runs on the UI thread after the current
		 * callback returns.
		 */
		public void applySavedBundle(Bundle saveBundle){
			for(final ViewMembersInjector vmi : this.viewsForSaving){
				try {
					if(ListView.class.isAssignableFrom(vmi.field.getType())){
						final int position = saveBundle.getInt("viewstate-"+vmi.annotation.value()+"-position", -1);
						final int posOffset = saveBundle.getInt("viewstate-"+vmi.annotation.value()+"-offset", 0);
						
						// -1 means no position was saved, so the list is left where it is.
						if(position == -1) continue;
						final ListView listView = (ListView) vmi.field.get(vmi.holder);
						if(listView != null){
							listView.post(new Runnable() {
								
								@Override
								public void run() {
									listView.setSelectionFromTop(position, posOffset);
								}
							});
						}
					}else if(ScrollView.class.isAssignableFrom(vmi.field.getType())){
						final int scrollY = saveBundle.getInt("viewstate-"+vmi.annotation.value(), 0);
						// A saved 0 equals the default, so a view at the top is not scrolled.
						if(scrollY == 0) continue;
						final ScrollView scrollView = (ScrollView) vmi.field.get(vmi.holder);
						if(scrollView != null){
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
							
						}
					}else if(NestedScrollView.class.isAssignableFrom(vmi.field.getType())){
						final int scrollY = saveBundle.getInt("viewstate-"+vmi.annotation.value(), 0);
						if(scrollY == 0) continue;
						final NestedScrollView scrollView = (NestedScrollView) vmi.field.get(vmi.holder);
						if(scrollView != null){
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
							
						}
					}else if(TextView.class.isAssignableFrom(vmi.field.getType())){
						final String text = saveBundle.getString("viewstate-"+vmi.annotation.value());
						// null means the key is missing; a saved empty string is still applied.
						if(text == null) continue;
						final TextView scrollView = (TextView) vmi.field.get(vmi.holder);
						if(scrollView != null){
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.setText(text);
								}
							});
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Handles one marked field; holder is the object it last injected into, and the save and
		 * restore code reads the field through it.
		 */
		class ViewMembersInjector
		{
			protected Field field;
			protected InjectView annotation;
			public Object holder = null;
			
			public ViewMembersInjector(Field field, InjectView annotation) {
				this.field = field;
				this.annotation = annotation;
			}
			
			public void injectMembers(Object viewHolder, Object source) {
				// Set before the lookup, so it changes even when the id is not found. With an
				// adapter, each new row replaces it.
				holder = viewHolder;
				View view = null;
				try {
					if(source instanceof View){
						view = ((View) source).findViewById(annotation.value());
					}else if(source instanceof Activity){
						view = ((Activity) source).findViewById(annotation.value());
					}else{
						throw new RuntimeException("Expected view or activity.");
					}
					// An id that is not found leaves the field unchanged rather than setting it to
					// null.
					if (view != null) {
						field.set(viewHolder, view);
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s", 
							view != null ? view.getClass() : "(null)", 
									view, field.getType(), field.getName()));
				}
			}
		}
	}
	
	/**
	 * Inflates the layout for each new row, creates a ViewHolder through its no-argument
	 * constructor, injects it and keeps it in the view's tag; subclasses fill each row in
	 * bindView.
	 */
	public static abstract class InjectorAdapter<ViewHolder, ContentModel> extends BaseAdapter{
		protected final List<ContentModel> contentList;
		private final ViewInjector<ViewHolder> viewInjector;
		
		public InjectorAdapter(Context context, int layoutId, Class<ViewHolder> viewType, List<ContentModel> content) {
			super();
			if(content == null){
				contentList = new ArrayList<ContentModel>();;
			}else{
				
				// The list is copied, so later changes to the caller's list do not reach the
				// adapter.
				this.contentList = new ArrayList<ContentModel>(content);
			}
			this.viewInjector = new ViewInjector<ViewHolder>(context, layoutId, viewType);
		}
		
		protected abstract void bindView(int position, ContentModel content, View v, ViewGroup parent, ViewHolder viewHolder);
		/**
		 * Does not call notifyDataSetChanged; the caller must do that.
		 */
		public void clearContents(){
			this.contentList.clear();
		}
		
		public void updateContents(List<ContentModel> newContentList){
			// Lists with equal elements in the same order cause no change and no notify. A null
			// list is never equal, so the content is cleared and observers are notified.
			if (!this.contentList.equals(newContentList)) {
				this.contentList.clear();
				if(newContentList != null){
					this.contentList.addAll(newContentList);
				}
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return this.contentList.size();
		}
		
		public int getContentListSize() {
			return this.contentList.size();
		}

		@Override
		public ContentModel getItem(int position) {
			return this.contentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view = null;
			try {
				if(convertView == null){
					view = this.viewInjector.injectView(parent);
					// ViewHolder needs a declared no-argument constructor, so a non-static inner
					// class fails here because its constructor takes the enclosing instance.
					Constructor<? extends ViewHolder> constructor = viewInjector.viewType.getDeclaredConstructor();
					constructor.setAccessible(true);
					viewHolder = constructor.newInstance();

					this.viewInjector.injectMembers(view, viewHolder);
					view.setTag(viewHolder);
				}else{
					view = convertView;
					viewHolder = (ViewHolder) view.getTag();
				}
				
				
				this.bindView(position, getItem(position), view, parent, viewHolder);
			} catch (Exception e) {
				DebugLog.e(getTag(), "Error when injecting, Reason:", e);
			}
			return view;
		}
	}

}
