package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.previews.CMPPreview;
import de.brilaro.httpclient.HTTPBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * What the app does with the photo cloud, in data source terms (every error is a DSErr): the
 * customer's projects (create, lock, change, delete), their files, previews and connected photos,
 * photo uploads and downloads.
 */
public interface ISession {
    /**
     * Connects a session token of the order system with the logged-in account.
     */
    Result<None, DSErr> connectXTCISession(String jwt);

    Result<List<CMPProject>, DSErr> getProjects();

    Result<CMPProject, DSErr> getProject(String id);

    /**
     * The photos whose attribute (e.g. "md5Hash") has one of the values.
     */
    Result<List<CMPPhoto>, DSErr> search(String atr, List<String> ids);

    Result<List<CMPPhoto>, DSErr> search(String atr, String id);

    Result<CMPPhoto, DSErr> getDetailedPhoto(String photoId);

    Result<CMPProject, DSErr> createProject(String zipName, long nationalId, long localId, long localFormatId, String title, String comment, @Nullable String productId, @Nullable CMPNewProject.OpsOrderData orderData);

    /**
     * Locks the project for this device, whoever held the lock before; returns the locked project.
     */
    Result<CMPProject, DSErr> forceLock(CMPProject project);

    Result<None, DSErr> deleteLock(CMPProject project);

    Result<None, DSErr> delete(CMPProject project);

    <R> Result<CMPFile, DSErr> upload(CMPProject proj, String fileName, HTTPBody.MultipartStreamProducer<R> producer, long size, @Nullable String explicitOrderId);

    <R> Result<CMPFile, DSErr> upload(CMPProject proj, String fileName, String folder, String contentId, String mime, HTTPBody.MultipartStreamProducer<R> producer, long size, @Nullable String explicitOrderId);

    /**
     * Uploads a photo into the customer's photos, for use in the project.
     */
    Result<CMPPartialUpload, DSErr> uploadMedia(CMPProject proj, String fileName, InputStream inputStream, long size, @Nullable CMPNewProject.OpsOrderData data);

    Result<None, DSErr> connectMedia(CMPProject proj, List<String> ids);

    Result<None, DSErr> disconnectMedia(CMPProject proj, List<String> ids);

    Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String cewecloudmetainfo, CMPNewProject.OpsOrderData orderData);

    Result<CMPProject, DSErr> updateMetaInfo(CMPProject proj, String title, String productId, String cewecloudmetainfo, CMPNewProject.OpsOrderData orderData);

    /**
     * @param percent a fraction, 1.0f for done
     */
    Result<CMPProject, DSErr> updateUploadPercent(CMPProject proj, float percent, CMPNewProject.OpsOrderData orderData);

    Result<List<CMPPhoto>, DSErr> listConnectedMedia(CMPProject project);

    Result<List<CMPFile>, DSErr> getFiles(CMPProject project);

    /**
     * Uploads the file and then deletes the other files of the same name.
     */
    <R> Result<CMPFile, DSErr> replace(CMPProject proj, String fileName, HTTPBody.MultipartStreamProducer<R> producer, long size, String explicitOrderId);

    <R> Result<CMPFile, DSErr> replace(CMPProject proj, String fileName, String folder, String contentId, String mime, HTTPBody.MultipartStreamProducer<R> producer, long size, String explicitOrderId);

    Result<CMPPreview, DSErr> updatePreview(CMPProject project, InputStream previewIS, long length);

    <Res> Result<Res, DSErr> getPreview(CMPProject project, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer);

    <Res> Result<Res, DSErr> getFile(CMPProject project, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer);

    <Res> Result<Res, DSErr> getFileByName(CMPProject project, String fileName, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer);

    Result<None, DSErr> deleteFiles(CMPProject project, List<String> fileIds);

    /**
     * The photo's original file name, or one made of its name and the extension of its mime type, or null.
     */
    @Nullable
    String tryGuessOriginalFilename(CMPPhoto photo);

    <Res> Result<Res, DSErr> downloadPhoto(CMPPhoto photo, PhotosEndpoint.PhotoSize photoSize, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer);

    /**
     * Whether the project's lock hint names this device.
     */
    boolean isLockedBySameDevice(CMPProject project);
}
