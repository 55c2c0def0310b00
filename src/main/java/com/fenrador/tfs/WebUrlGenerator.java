/*
 * Formats links to the TFS web access pages cs.aspx, scc.aspx, view.aspx and diff.aspx. Each link
 * carries the project guid as pcguid and starts from the base URL as adjusted by
 * preprocessBaseUrl.
 */
package com.fenrador.tfs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebUrlGenerator {
    /**
     * The changeset id goes into the query string unencoded. File paths are URL-encoded.
     */
    public static String createChangesetUrl(ProjectInfo info, String changeset) {
        return String.format("%s/web/cs.aspx?pcguid=%s&cs=%s", preprocessBaseUrl(info), info.getProjectGuid(), changeset);
    }

    public static String createFileUrl(ProjectInfo info, String path) {
        return String.format("%s/web/scc.aspx?pcguid=%s&path=%s", preprocessBaseUrl(info), info.getProjectGuid(), URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    public static String createRevisionUrl(ProjectInfo info, String revision, String path) {
        return String.format("%s/web/view.aspx?pcguid=%s&cs=%s&path=%s", preprocessBaseUrl(info), info.getProjectGuid(), revision, URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    public static String createDiffUrl(ProjectInfo info, String revision, String path) {
        // In the diff link, the revision goes in as mcs and the encoded path as opath.
        return String.format("%s/web/diff.aspx?pcguid=%s&mcs=%s&opath=%s", preprocessBaseUrl(info), info.getProjectGuid(), revision, URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    /**
     * For pre-2010 servers the base URL is used as given; otherwise its last path segment is
     * dropped first.
     */
    private static String preprocessBaseUrl(ProjectInfo info) {
        if (info.getPre2010()) {
            return info.getBaseUrl();
        }
        else {
            return stripTfsCollection(info.getBaseUrl());
        }
    }

    private static String stripTfsCollection(String baseUrl) {
        final int idx = baseUrl.lastIndexOf("/");
        return baseUrl.substring(0, idx);
    }
}
