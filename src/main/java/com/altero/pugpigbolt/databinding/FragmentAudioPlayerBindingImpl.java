/*
 * Binds the audio player screen's views and applies theme colours to them. The constructor maps
 * the inflated tree into seven slots and passes each slot to the base class. Slot 0 is the root,
 * slots 4 and 5 hold the bindings of the two layouts included under slot 1, and slot 6 is the
 * toolbar. setTheme stores the theme, marks it dirty and requests a rebind. executeBindings then
 * paints three backgrounds, hands the theme to the now-playing and controls bindings, and runs
 * their pending work. invalidateAll, hasPendingBindings and setLifecycleOwner all pass through to
 * those two included bindings.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentAudioPlayerBindingImpl extends FragmentAudioPlayerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized to the seven binding slots. The include entry is keyed to slot 1, the content
        // ConstraintLayout, which holds both included layouts; their bindings land in slots 4 and
        // 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(1,
            new String[] {"view_audio_now_playing", "view_audio_controls"},
            new int[] {4, 5},
            new int[] {R.layout.view_audio_now_playing, R.layout.view_audio_controls});
        sViewsWithIds = new SparseIntArray();
        // The toolbar has no bound expressions but is mapped by id so the base class can expose it
        // as a field.
        sViewsWithIds.put(R.id.toolbar, 6);
    }

    public FragmentAudioPlayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count of 7 must cover indexes 0 to 6 used by the casts below, or those casts
        // would read past the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentAudioPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 0 means no observable objects are watched, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.altero.pugpigbolt.databinding.ViewAudioControlsBinding) bindings[5]
            , (android.view.View) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            , (com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBinding) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
            );
        // Registers the included bindings as children of this one, so their rebinds are tied to
        // this binding.
        setContainedBinding(this.controls);
        setContainedBinding(this.playingNow);
        // Clears the tag that was set on the view for mapping, leaving it free for other use.
        this.audioPlayerContainer.setTag(null);
        this.audioPlayerContent.setTag(null);
        this.headerSeparatorBottom.setTag(null);
        this.mediaItemList.setTag(null);
        setRootTag(root);
        // Forces the first binding pass, so views are themed as soon as the binding is executed.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 marks a full rebind. executeBindings tests the mask 0x3, so either this bit
            // or the theme bit 0x1 causes the colours to be applied again.
            mDirtyFlags = 0x2L;
        }
        // Included bindings are invalidated too, so a full rebind also refreshes them.
        playingNow.invalidateAll();
        controls.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The binding counts as pending if its own flags or either child binding still has work.
        if (playingNow.hasPendingBindings()) {
            return true;
        }
        if (controls.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is recognised. Any other id returns false and changes nothing.
        if (BR.theme == variableId) {
            // A value that is not a BoltTheme throws ClassCastException here.
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            // OR keeps the full-rebind bit 0x2 if it is still pending, so one pass can serve both
            // requests.
            mDirtyFlags |= 0x1L;
        }
        // Tells property listeners that getTheme changed, because mTheme is marked @Bindable in
        // the base class.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        playingNow.setLifecycleOwner(lifecycleOwner);
        controls.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock. A setTheme that arrives during the pass
            // sets the bit again and gets its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeAudioplayerBackgroundcolor = 0;
        int themeAudioplayerHeaderviewSeparatorbottomBackgroundcolor = 0;
        int themeAudioplayerTracklistBackgroundcolor = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            // With a null theme all three colours stay 0, which convertColorToDrawable turns into
            // a fully transparent drawable.
            if (theme != null) {
                themeAudioplayerBackgroundcolor = theme.getAudioplayer_backgroundcolor();
                themeAudioplayerHeaderviewSeparatorbottomBackgroundcolor = theme.getAudioplayer_headerview_separatorbottom_backgroundcolor();
                themeAudioplayerTracklistBackgroundcolor = theme.getAudioplayer_tracklist_backgroundcolor();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindingAdapter.setBackground(this.audioPlayerContainer, Converters.convertColorToDrawable(themeAudioplayerBackgroundcolor));
            ViewBindingAdapter.setBackground(this.headerSeparatorBottom, Converters.convertColorToDrawable(themeAudioplayerHeaderviewSeparatorbottomBackgroundcolor));
            ViewBindingAdapter.setBackground(this.mediaItemList, Converters.convertColorToDrawable(themeAudioplayerTracklistBackgroundcolor));
            // The theme is forwarded even when null, so the child bindings always follow this one.
            this.playingNow.setTheme(theme);
            this.controls.setTheme(theme);
        }
        // Child bindings run on every pass, whatever this binding's own flags are, so their own
        // changes are flushed with the parent.
        executeBindingsOn(playingNow);
        executeBindingsOn(controls);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
