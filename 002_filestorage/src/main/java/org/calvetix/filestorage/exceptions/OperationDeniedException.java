package org.calvetix.filestorage.exceptions;

import java.util.Locale;

import org.apache.commons.text.WordUtils;
import org.calvetix.filestorage.FileOperation;

/**
 * Thrown when trying to perform an operation on a file that is not allowed.
 *
 */
public class OperationDeniedException extends Exception {

    /**
     * Construct an exception for a specific file operation on a file.
     *
     * @param op type of attempted operation
     * @param fileName the file the operation was attempted on
     */
    public OperationDeniedException(final FileOperation op, final String fileName) {
        // capitalize only raises the first letter of each word, so the enum name stays upper case,
        // as in "DELETE operation denied for file '/x'". A null op throws NullPointerException.
        super(String.format(Locale.US, ExceptionMessages.OPERATION_DENIED, WordUtils.capitalize(op.name()), fileName));
    }

}
