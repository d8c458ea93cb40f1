package com.elrolin.iqwfserver;

/**
 * Draws the queue's "Type" cell; the queue hands it a File, as DirectoryModel does.
 */
public class UploadListRenderer extends DirectoryRenderer {
}
