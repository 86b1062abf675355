/*
 * Turns an exception that an area's parent document has recorded for that area into a clickable
 * info entry. getInfo drops missing or interrupt-caused exceptions, sends data-source errors to
 * handleDSErr and decoding errors to AreaInfoDecodingError, and fails the task for anything else.
 * handleDSErr picks the Id behind the failure, fetches an error handler from the source manager
 * and wraps it on the main thread. Clicking runs that handler; its listener reports similar
 * failures across the project, adds a remove button, and re-renders the area and updates
 * DSStateChecker when the handler finishes.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.IErrorHandler;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;

public class AIP_Err implements IAreaInfoProvider
{

    /**
     * Supplies the Context for the decoding-error dialog and is passed to the source manager when
     * an error handler is fetched.
     */
    private final ContextProvider mCP;
    /**
     * Gives the click actions access to the open project document, selection, deletion, content
     * removal and re-rendering.
     */
    private final AbsPrjEngineCtrl mPrjEngineCtrl;

    public AIP_Err(ContextProvider ctxProvider, AbsPrjEngineCtrl prjEngineCtrl)
    {
        mCP = ctxProvider;
        mPrjEngineCtrl = prjEngineCtrl;
    }

    @Override
    public @NonNull Task<Optional<IAreaInfo>> getInfo(@NotNull Area area)
    {
        ProjectDocument doc = area.getParentDocument();
        // An area without a document gives a null throwable and therefore no entry.
        Throwable throwable = doc == null ? null : doc.getException(area.getId());
        // An exception whose cause chain contains an interrupt produces no entry, the same as no
        // exception at all.
        if (throwable == null || Interrupt.traceContainsInterrupt(throwable))
        {
            return Task.create(Result.ok(Optional.<IAreaInfo>none()));
        }
        Log.d(getClass(), "Setting up info for exception", throwable);

        // A settable task is needed because the data-source branch completes it later from a
        // callback; the other two branches set it before returning.
        Task.SettableTask<Optional<IAreaInfo>> task = Task.SettableTask.create();
        // The data-source check comes first, so a trace that contains both a DSErr and a DecErr is
        // treated as a data-source error.
        if (Lang.traceContains(throwable, DSErr.class))
        {
            handleDSErr(area, throwable, task);
        }
        else if (Lang.traceContains(throwable, DecErr.class))
        {
            task.set(Result.ok(Optional.<IAreaInfo>some(new AreaInfoDecodingError(mCP.getContext(), Lang.firstInTrace(throwable, DecErr.class)))));
        }
        else
        {
            // Unrecognised exceptions fail the task instead of resolving to none, so the caller
            // receives an error rather than a skip.
            task.set(AsyncErr.failed(new Err<String>(new Throwable(), throwable)));
        }
        return task;
    }

    /**
     * Every path sets task once: to none when no target Id is found, to the wrapped handler when
     * the lookup succeeds, or to the lookup error. The target is the image Id for image areas, and
     * a video URI may replace it.
     */
    protected void handleDSErr(Area area, final Throwable throwable, final Task.SettableTask<Optional<IAreaInfo>> task)
    {
        Id idToHandle = area.hasAbstraction(AreaImage.class) ? area.getAbstraction(AreaImage.class).getImage() : null;
        // For areas marked QR_CODE_FOR_VIDEO_STORAGE, the area's set-meta tags are matched against
        // the document's video properties. The first match wins, and the labelled break leaves
        // both loops. Example: tags [a, b] and one video property with set meta b give that
        // property's video URI. Without a match the image Id stays.
        if(area.hasAbstraction(AreaImage.class) && area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE))
        {
            For:
            for (String metaTag : area.getMarkers().get(Markers.Namespace.AREA_SET_META))
            {
                for (PropertiesVideo videoProps : area.getParentDocument().getProperties(PropertiesVideo.class))
                {
                    if (metaTag.equals(videoProps.getAreaSetMeta()))
                    {
                        idToHandle = videoProps.getVideoURI();
                        break For;
                    }
                }
            }
        }


        // Non-image areas arrive here with a null target and get no entry.
        if (idToHandle== null)
        {
            task.set(Result.ok(Optional.<IAreaInfo>none()));
            return;
        }
        // The handler lookup is asynchronous. Its callback runs on the main thread, where the info
        // object is built and the task is completed; the callback's own return value carries
        // nothing.
        SM.get().getErrHandler(mCP, idToHandle, throwable).whenDone(Exec.inMain(), res ->
        {
            if (res.isOk())
            {
                final IErrorHandler errHandler = res.get();
                task.set(Result.ok(Optional.<IAreaInfo>some(new IAreaInfo()
                {
                    @Override
                    public int getIcoResId()
                    {
                        return errHandler.getIcoResId();
                    }

                    // The entry is always visible only when the trace holds a DSErr of type
                    // PermissionDenied or ResourceNotFound; any other trace falls to the unmatched
                    // branch and gives false.
                    @Override
                    public boolean isAlwaysVisible()
                    {
                        // TODO oder soll bei Videos auch ein generisches "delete (confirm)" angezeigt werden?
                        return Lang.matchTrace(throwable, Lang.unmatched(o -> false), Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, o -> true), Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, o -> true));
                    }

                    @Override
                    public boolean isWarning()
                    {
                        return false;
                    }

                    @Override
                    public Task<Optional<DTO>> onClickInfo()
                    {
                        // resDTO stays pending until the handler reports onSuccessful or onFailed;
                        // onStart leaves it untouched.
                        final Task.SettableTask<Optional<DTO>> resDTO = Task.SettableTask.create();
                        errHandler.handleError(new IErrorHandler.OnHandleErrorListener()
                        {
                            // Lists other image Ids in the project that likely fail for the same
                            // reason. Only a ResourceNotFound error is searched; other errors, or
                            // controller data that is not a ProjectDocument, give an empty list.
                            @Override
                            public List<Id> getSimilarFails(final Id id, Err err)
                            {
                                if (!(mPrjEngineCtrl.getData() instanceof ProjectDocument))
                                {
                                    return new ArrayList<>();
                                }
                                return Lang.matchTrace(err,
                                        Lang.unmatched(ret -> new ArrayList<>()),
                                        Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e ->
                                        {
                                            // hasDS becomes true only when a source is found for
                                            // the failed Id's data source and a transaction on it
                                            // can supply a DSBlobLocator abstraction.
                                            Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(id.getDataSourceId());

                                            boolean hasDS = false;
                                            if (source.isPresent())
                                            {
                                                hasDS = source.get().getDataSource().execute(DataSource.IsolationLevel.None, transaction ->
                                                {
                                                    return transaction.getAbstraction(DSBlobLocator.class);
                                                }).isOk();
                                            }

                                            final String dsId = id.getDataSourceId();
                                            final ProjectDocument doc = (ProjectDocument) mPrjEngineCtrl.getData();
                                            final List<Id> res = new ArrayList<>();
                                            // Every area of every group is scanned. Non-image
                                            // areas, empty images and the failed Id itself are
                                            // skipped, and only images from the same data source
                                            // are considered. Example: with the failed image and
                                            // two others from that source, both others are added
                                            // when hasDS is false; when it is true, only those
                                            // whose own recorded exception is ResourceNotFound are
                                            // added.
                                            for (Group group : doc.getGroups())
                                            {
                                                for (Area area : group.getSortedAreas())
                                                {
                                                    if (!area.hasAbstraction(AreaImage.class))
                                                    {
                                                        continue;
                                                    }
                                                    AreaImage img = area.getAbstraction(AreaImage.class);
                                                    if (img.isEmpty())
                                                    {
                                                        continue;
                                                    }
                                                    if (img.getId().equals(id))
                                                    {
                                                        continue;
                                                    }
                                                    if (img.getId().getDataSourceId().equals(dsId))
                                                    {
                                                        // with a blob locator, only areas that also failed with "not found" count
                                                        if (hasDS)
                                                        {
                                                            // The match result is discarded; the match is
                                                            // evaluated only so the ResourceNotFound branch can
                                                            // add the Id.
                                                            Lang.matchTrace(doc.getException(area.getId()),
                                                                    Lang.unmatched(ret -> None.NIL),
                                                                    Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, angry -> {
                                                                        res.add(img.getId());
                                                                        return None.NIL;
                                                                    })
                                                            );
                                                        }
                                                        else
                                                        {
                                                            res.add(img.getId());
                                                        }
                                                    }
                                                }
                                            }
                                            return res;
                                        })
                                );
                            }

                            @Override
                            public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(final Id id,
                                                                                                       final Err err)
                            {
                                // When the marker helper reports isFixedRemovalContent, no extra
                                // buttons are offered; otherwise exactly one remove button is
                                // built.
                                if (area.getMarkerHelper().isFixedRemovalContent())
                                {
                                    return new ArrayList<>();
                                }

                                List<ErrHandlerBuilder.ButtonData> additionalButtons = new ArrayList<>();
                                ErrHandlerBuilder.ButtonData removeButtonData = new ErrHandlerBuilder.ButtonData();
                                // A non-null tag means the area belongs to a video set. In that
                                // case the button is labelled for removing a video and deletes the
                                // area; otherwise it only removes the image content.
                                final String metaTag = getVideoMetaTag(area);
                                final boolean deleteVideo = metaTag != null;


                                if (deleteVideo)
                                {
                                    removeButtonData.label = mPrjEngineCtrl.getController().getContext().getString(R.string.filesearch_remove_video);
                                }
                                else
                                {
                                    removeButtonData.label = mPrjEngineCtrl.getController().getContext().getString(R.string.filesearch_remove_image);
                                }

                                removeButtonData.onClickListener = v ->
                                {
                                    // Areas sharing the meta tag are looked up before anything is
                                    // removed; metaTag is null here when the area is not part of a
                                    // video set.
                                    final List<Area> areasWithSameMeta = AreaHelper.CreateWithProject((CWProject) mPrjEngineCtrl.getEngineEdit().getProject()).findAreasWithSameMeta(area, metaTag);

                                    // Selecting the area first makes it the target of the
                                    // following delete or removeContent call.
                                    mPrjEngineCtrl.select(area.getId());
                                    if (deleteVideo)
                                    {
                                        mPrjEngineCtrl.delete();
                                    }
                                    else
                                    {
                                        mPrjEngineCtrl.getEngineEdit().removeContent();
                                    }
                                    // Only the first area with the same meta is adjusted: its
                                    // first film-strip effect is removed and the list is written
                                    // back. Example: effects [A, FilmStrip, FilmStrip] become [A,
                                    // FilmStrip]. A list without a film strip is written back
                                    // unchanged, and a null list is left alone.
                                    if (areasWithSameMeta.size() > 0)
                                    {
                                        AreaImage sameMeta = areasWithSameMeta.get(0).getAbstraction(AreaImage.class);
                                        List<FilterSettings> settings = sameMeta.getImageEffects();
                                        if (settings != null)
                                        {
                                            final Iterator<FilterSettings> settingsIterator = settings.iterator();
                                            while (settingsIterator.hasNext())
                                            {
                                                FilterSettings it = settingsIterator.next();
                                                if (it instanceof FilmStrip.SettingsFilmStrip)
                                                {
                                                    settingsIterator.remove();
                                                    break;
                                                }
                                            }
                                            sameMeta.setImageEffects(settings);
                                        }
                                    }
                                };

                                additionalButtons.add(removeButtonData);
                                return additionalButtons;

                            }

                            // Returns the first of the area's set-meta tags that matches a video
                            // property's set meta in the area's document, or null when none does.
                            // Unlike the search in handleDSErr, it yields the tag, not the video
                            // URI.
                            private String getVideoMetaTag(Area area1)
                            {
                                for (String metaTag : area1.getMarkers().get(Markers.Namespace.AREA_SET_META))
                                {
                                    for (PropertiesVideo videoProps : area1.getParentDocument().getProperties(PropertiesVideo.class))
                                    {
                                        if (videoProps.getAreaSetMeta().equals(metaTag))
                                        {
                                            return metaTag;
                                        }
                                    }

                                }
                                return null;
                            }


                            @Override
                            public void onStart(Id id)
                            {
                            }

                            // Completes the click task with the loaded DTO, forces this area to
                            // re-render, invalidates the controller and clears the Id's recorded
                            // error in DSStateChecker.
                            @Override
                            public void onSuccessful(Id id, DTO ds)
                            {
                                resDTO.set(Result.ok(Optional.some(ds)));
                                mPrjEngineCtrl.getEngineRender().forceUpdate(area.getId());
                                mPrjEngineCtrl.invalidate();
                                DSStateChecker.get().setError(id, null);
                            }

                            // Completes the click task with a Failed AsyncErr wrapping the
                            // handler's error. It then records that error as an exception for the
                            // Id in DSStateChecker before re-rendering the area.
                            @Override
                            public void onFailed(Id id, Err err)
                            {
                                resDTO.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err)));
                                DSStateChecker.get().setError(id, err.asException());
                                mPrjEngineCtrl.getEngineRender().forceUpdate(area.getId());
                                mPrjEngineCtrl.invalidate();
                            }
                        });
                        return resDTO;
                    }
                })));
            }
            else
            {
                // A failed handler lookup is passed on as the task's error.
                task.set(Result.err(res.getErr()));
            }
            return Result.none();
        });
    }


    /**
     * Entry for images that failed to decode: it is not a warning, is not always visible, and uses
     * the broken-image icon from the source-manager library's resources.
     */
    static class AreaInfoDecodingError implements IAreaInfo
    {
        DecErr mErr;
        Context mContext;

        public AreaInfoDecodingError(Context ctx, DecErr err)
        {
            mErr = err;
            mContext = ctx;
        }

        @Override
        public boolean isWarning()
        {
            return false;
        }

        @Override
        public boolean isAlwaysVisible()
        {
            return false;
        }

        @Override
        public int getIcoResId()
        {
            return de.brilaro.android.sourcemanager.R.drawable.ic_broken_image_white_36dp;
        }

        @Override
        public Task<Optional<DTO>> onClickInfo()
        {
            // The dialog is built and shown on the main thread, and the task resolves to none as
            // soon as the dialog is shown, not when it is dismissed.
            return Task.create(Exec.inMain(), () ->
            {

                Dlg.buildMessage(mContext)
                        .setMessage(R.string.error_decoding_image)
                        .addButtonOk(new OnClickListener()
                        {
                            @Override
                            public void onClick(Dialog dialog)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

                return Result.ok(Optional.<DTO>none());
            });
        }
    }
}
