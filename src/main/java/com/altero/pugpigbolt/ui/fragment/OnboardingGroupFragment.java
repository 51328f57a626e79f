package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.FragmentKt;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayoutMediator;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The onboarding dialog: a pager of the help screens that match the subscriber state, with page
 * dots. The pages report Next and Skip back here.
 */
public class OnboardingGroupFragment extends BaseDialogFragment {

    /**
     * Item ids come from the screen names, so the pages are kept or recreated when the list is
     * replaced after an auth change.
     */
    private static class PagerAdapter extends FragmentStateAdapter {
        private List<BoltConfig.HelpScreen> helpScreens = new ArrayList<>();

        PagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            BoltConfig.HelpScreen helpScreen = helpScreens.get(position);
            boolean isLast = position == getItemCount() - 1;
            boolean isNavigationVisible = getItemCount() > 1;
            if (helpScreen.type == BoltConfig.HelpScreen.Type.timeline_select) {
                FeedSelectFragment fragment = new FeedSelectFragment();
                fragment.setArguments(new FeedSelectDialogFragmentArgs.Builder(helpScreen.name).setIsOnboarding(true)
                        .setIsLastOnboarding(isLast).setIsOnboardingNavigationVisible(isNavigationVisible).build().toBundle());
                return fragment;
            }
            OnboardingFragment fragment = new OnboardingFragment();
            Bundle args = new Bundle();
            args.putString("name", helpScreen.name);
            args.putBoolean("isLastScreen", isLast);
            args.putBoolean("isNavigationVisible", isNavigationVisible);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public boolean containsItem(long itemId) {
            return helpScreens.stream().anyMatch(screen -> screen.name.hashCode() == itemId);
        }

        @Override
        public int getItemCount() {
            return helpScreens.size();
        }

        @Override
        public long getItemId(int position) {
            return helpScreens.get(position).name.hashCode();
        }

        void setHelpScreens(List<BoltConfig.HelpScreen> helpScreens) {
            this.helpScreens = helpScreens;
            notifyDataSetChanged();
        }
    }

    private ActivityOnboardingBinding binding = null;
    private OnboardingFlowViewModel onboardingFlowViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean slideIn = getArguments() != null && getArguments().getBoolean("slideIn");
        setStyle(DialogFragment.STYLE_NORMAL, slideIn ? R.style.DialogTheme_Slide : R.style.DialogTheme);
        onboardingFlowViewModel = new ViewModelProvider(requireActivity()).get(OnboardingFlowViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_onboarding, container, false);
        binding.onboardingpager.setAdapter(new PagerAdapter(this));
        // The tabs only serve as page dots
        new TabLayoutMediator(binding.tabDots, binding.onboardingpager, (tab, position) -> { }).attach();
        binding.tabDots.setTabIconTint(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { }
        }, new int[] {
                App.getTheme().getHelp_screen_page_indicator_selected_colour(),
                App.getTheme().getHelp_screen_page_indicator_tint_colour()
        }));
        ViewCompat.setOnApplyWindowInsetsListener(binding.tabDots, (view, insets) -> {
            view.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return insets;
        });

        bindMatchingScreens();
        App.getAuth().addOnAuthChanged(hashCode(), s -> App.runOnMainThread(() -> {
            if (binding != null) {
                bindMatchingScreens();
                binding.onboardingpager.setCurrentItem(0, false);
            }
        }));

        // Back steps to the previous page, and leaves onboarding only from the first
        requireDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && binding != null && binding.onboardingpager.getCurrentItem() > 0) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    binding.onboardingpager.setCurrentItem(binding.onboardingpager.getCurrentItem() - 1, false);
                }
                return true;
            }
            return false;
        });
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onDetach() {
        // Leaving by any way completes the step; a configuration change only recreates it
        if (!requireActivity().isChangingConfigurations()) {
            onboardingFlowViewModel.setComplete(OnboardingFlowViewModel.State.Onboarding);
        }
        super.onDetach();
    }

    private void bindMatchingScreens() {
        var authState = App.getAuth().subscriberStatus();
        List<BoltConfig.HelpScreen> helpScreens = App.getConfig().helpScreens.stream()
                .filter(helpScreen -> helpScreen.conditions.contains(authState))
                .collect(Collectors.toList());

        // With nothing to show, onboarding counts as done
        if (helpScreens.isEmpty()) {
            binding.getRoot().post(this::finish);
            return;
        }
        ((PagerAdapter) binding.onboardingpager.getAdapter()).setHelpScreens(helpScreens);
        binding.tabDots.setVisibility(helpScreens.size() <= 1 ? View.GONE : View.VISIBLE);
        for (int index = 0; index < binding.tabDots.getTabCount(); index++) {
            binding.tabDots.getTabAt(index).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.pagedots, requireContext().getTheme()));
        }
    }

    private void finish() {
        if (isAdded()) {
            FragmentKt.findNavController(this).popBackStack();
        }
    }

    public void onPageNext(String name) {
        int position = binding.onboardingpager.getCurrentItem();
        if (position == binding.onboardingpager.getAdapter().getItemCount() - 1) {
            App.getAnalytics().trackOnboardingCompleted(name);
            finish();
        } else {
            binding.onboardingpager.setCurrentItem(position + 1, false);
        }
    }

    public void onPageSkip(String name) {
        App.getAnalytics().trackOnboardingSkipped(name);
        finish();
    }
}
