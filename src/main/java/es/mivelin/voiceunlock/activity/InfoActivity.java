/*
 * Shows a swipeable set of five information pages in a ViewPager. The adapter creates a fragment
 * per position, and an anonymous subclass supplies the matching page titles, so both switches must
 * stay in the same order. The page shown first comes from the KEY_INFO_INDEX extra. Unlike the
 * other activities it extends FragmentActivity, not BaseActivity, so it neither binds the service
 * nor loads the fonts.
 */
package es.mivelin.voiceunlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;

public class InfoActivity extends FragmentActivity {
	private MyPageAdapter pageAdapter;

	public static final String KEY_INFO_INDEX = "KEY_INFO_INDEX";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		// Titles are added through an anonymous subclass; positions 0 to 3 have their own titles
		// and everything else, in practice position 4, uses the about title.
		pageAdapter = new MyPageAdapter(getSupportFragmentManager()) {

			public CharSequence getPageTitle(int position) {
				String title;
				switch (position) {
				case 0:
					title = getResources().getString(
							R.string.txt_step_by_step_title);
					break;
				case 1:
					title = getResources().getString(
							R.string.txt_premium_benefits_title);
					break;
				case 2:
					title = getResources().getString(
							R.string.txt_recommendations_title);
					break;
				case 3:
					title = getResources().getString(
							R.string.txt_technology_title);
					break;
				default:
					title = getResources().getString(
							R.string.txt_about_title);
					break;
				}

				return title;
			}
		};
		ViewPager pager = (ViewPager) findViewById(R.id.div_pager);
		pager.setAdapter(pageAdapter);

		Intent inIntent = getIntent();
		// Defaults to 0, the step-by-step page, when the caller sends no index.
		int indexPager = inIntent.getIntExtra(KEY_INFO_INDEX, 0);

		// ViewPager clamps an out-of-range index to the valid pages, and true scrolls smoothly to
		// the chosen page.
		pager.setCurrentItem(indexPager, true);
	}

	/**
	 * FragmentPagerAdapter keeps created fragments in the fragment manager and reuses them, so
	 * getItem runs only when a page has no fragment yet.
	 */
	private class MyPageAdapter extends FragmentPagerAdapter {
		public MyPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must equal the number of cases handled in getItem and getPageTitle.
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new StepByStepFragment();
				break;
			case 1:
				fragment = new PremiumFragment();
				break;
			case 2:
				fragment = new RecommendationsFragment();
				break;
			case 3:
				fragment = new TechnologyFragment();
				break;
			case 4:
				fragment = new AboutFragment();
				break;
			default:
				// Positions stay below getCount, so this mirrors case 4 only as a fallback.
				fragment = new AboutFragment();
				break;
			}
			return fragment;
		}
	}

	public void close(View v) {
		finish();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// // LOS PAGE FRAGMENT de PAGER /////
	// //////////////////////////////////////////////////////////////////////////////

	public static class StepByStepFragment extends Fragment {
		/**
		 * Each page is a public static nested fragment with a default constructor, which lets the
		 * fragment manager re-create it after the activity is rebuilt.
		 */
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_step_by_step,
					container, false);
			return rootView;
		}
	}

	public static class PremiumFragment extends Fragment {
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_premium_benefits, container, false);
			// Looked up only to hide it, so the benefits page shows without its promotion button.
			Button btnPremium = (Button) rootView
					.findViewById(R.id.btn_promote_to_premium);

			// Boton de promocion oculto
			btnPremium.setVisibility(View.GONE);

			return rootView;
		}
	}

	public static class RecommendationsFragment extends Fragment {
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_recommendations,
					container, false);
			return rootView;
		}
	}

	public static class TechnologyFragment extends Fragment {
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_technology,
					container, false);
			return rootView;
		}
	}

	public static class AboutFragment extends Fragment {
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_about,
					container, false);

			TextView productVersionTV = (TextView) rootView
					.findViewById(R.id.txt_product_version);
			// The null checks let a layout variant without these views still show the page.
			if (productVersionTV != null) {
				// Joins a label resource with the version string resource.
				String version = getResources().getString(
						R.string.txt_product_version_message)
						+ getResources().getString(R.string.version);

				productVersionTV.setText(version);
			}
			TextView productBuildTV = (TextView) rootView
					.findViewById(R.id.txt_product_build);
			if (productBuildTV != null) {

				try {
					// The build number is the package versionCode reported by the package manager
					// for this app.
					String compilacion = getResources().getString(
							R.string.txt_product_build_message)
							+ getActivity().getPackageManager().getPackageInfo(
									getActivity().getPackageName(), 0).versionCode;
					productBuildTV.setText(compilacion);
				} catch (Exception e) {
					productBuildTV.setVisibility(View.GONE);
				}

			}

			return rootView;
		}
	}
}
