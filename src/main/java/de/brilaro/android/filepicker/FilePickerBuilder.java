/*
 * Gathers a picker's settings and hands them to ImplFilePickerBasic in build; unless set, the
 * sources show as a horizontal list, the files as a vertical list and selection starts in mode
 * NONE. Each setter returns the builder, so calls chain.
 */
package de.brilaro.android.filepicker;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.sourcemanager.ContextProvider;

/**
 * Builds a file picker; without settings the sources are a horizontal list and the files a
 * vertical list, newest first.
 */
public class FilePickerBuilder {
    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mPermissions;
    private final java.util.List<de.brilaro.android.views.IBitmapInfoProvider> mBitmapInfoProviders = new java.util.ArrayList<>();
    /**
     * Made once per builder, so every picker built by the same builder gets this same settings
     * object.
     */
    private FilePickerSettings.ViewTypeRoot mViewTypeRoot = new FilePickerSettings.VTR_ScrollListHorz.Builder().create();
    private FilePickerSettings.ViewTypeFiles mViewTypeFiles = new FilePickerSettings.VTF_ExperienceVert.Builder().create();
    private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;

    public FilePickerBuilder(ContextProvider contextProvider, ServicePermissions<?> permissions) {
        mContextProvider = contextProvider;
        mPermissions = permissions;
    }

    public FilePickerBuilder setViewTypeRoot(FilePickerSettings.ViewTypeRoot viewTypeRoot) {
        mViewTypeRoot = viewTypeRoot;
        return this;
    }

    public FilePickerBuilder setViewTypeFiles(FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        mViewTypeFiles = viewTypeFiles;
        return this;
    }

    /**
     * The provider explains pictures that could not be shown (info button on them).
     */
    public FilePickerBuilder addBitmapInfoProvider(de.brilaro.android.views.IBitmapInfoProvider provider) {
        // Providers keep the order they were added in; the same provider added twice stays twice.
        mBitmapInfoProviders.add(provider);
        return this;
    }

    public FilePickerBuilder setSelectionStartMode(IFilePicker.SelectionStartMode mode) {
        mSelectionStartMode = mode;
        return this;
    }

    /**
     * @return the picker; call {@link IFilePicker#load} to show it
     */
    public IFilePicker build() {
        // The views are fixed by the constructor; the selection mode and the providers are set on
        // the picker only after it exists.
        ImplFilePickerBasic picker = new ImplFilePickerBasic(mContextProvider, mPermissions, mViewTypeRoot, mViewTypeFiles);
        picker.setSelectionStartMode(mSelectionStartMode);
        // With no provider added, the picker's addBitmapInfoProvider is never called; otherwise it
        // gets a copy, so providers added after build do not reach that picker.
        if (!mBitmapInfoProviders.isEmpty()) {
            picker.addBitmapInfoProvider(new java.util.ArrayList<>(mBitmapInfoProviders));
        }
        return picker;
    }
}
