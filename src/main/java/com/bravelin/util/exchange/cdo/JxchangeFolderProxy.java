/*
 * Adapts a CDO folder to FolderProxy, walking its subfolder and message collections through the
 * jxchange client. Each collection is read by count and then fetched item by item. Every child is
 * wrapped in a new proxy that shares this folder's session. Failures during a walk are rethrown
 * unchecked with the folder's name.
 */
package com.bravelin.util.exchange.cdo;

import com.bravelin.util.exchange.ExchangeFolder;
import com.bravelin.util.exchange.ExchangeMessage;
import com.bravelin.util.exchange.FolderProxy;
import com.bravelin.util.exchange.MessageProxy;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.jinterop.dcom.core.JIVariant;
import org.jxchange.client.cdo121.JXCdoFolder;
import org.jxchange.client.cdo121.JXCdoFolders;
import org.jxchange.client.cdo121.JXCdoMessage;
import org.jxchange.client.cdo121.JXCdoMessages;

public class JxchangeFolderProxy implements FolderProxy {

    private JXCdoFolder _folder;

    public JxchangeFolderProxy(JXCdoFolder folder) {
        this._folder = folder;
    }

    public String getName() {
        try {
            return _folder.GetName().getObjectAsString2();
        } catch (Exception e) {
            throw new RuntimeException("Unable to retrieve name of folder.", e);
        }
    }

    public ExchangeFolder[] getSubfolderList() throws MessagingException {
        try {
            JXCdoFolders cdoFolders = new JXCdoFolders(_folder.getMySession(), _folder.GetFolders());
            ExchangeFolder[] folders = null;
            if (cdoFolders != null) {
                // The array size equals the count. For example, a count of 3 fetches Item(1)
                // through Item(3) into slots 0 to 2.
                int folderCount = cdoFolders.GetCount().getObjectAsInt();
                folders = new ExchangeFolder[folderCount];
                for (int i = 0; i < folderCount; i++) {
                    // CDO collections are 1-based
                    JIVariant folderVar = cdoFolders.Item(new JIVariant(i + 1));
                    JXCdoFolder folder = new JXCdoFolder(_folder.getMySession(), folderVar);
                    folders[i] = new ExchangeFolder(new JxchangeFolderProxy(folder));
                }
                return folders;
            } else {
                return folders;
            }
        } catch (Exception e) {
            // getName can itself throw a RuntimeException if the folder's name cannot be read.
            throw new RuntimeException("Unable to list sub-folders of folder: " + getName(), e);
        }
    }

    public int getMessageCount() throws MessagingException {
        // Counting builds a proxy for every message in the folder, so its cost matches a full
        // getMessages call.
        ExchangeMessage[] messages = getMessages();
        return (messages == null ? 0 : messages.length);
    }

    public ExchangeMessage[] getMessages() throws MessagingException {
        try {
            JXCdoMessages cdoMessages = new JXCdoMessages(_folder.getMySession(), _folder.GetMessages());
            List<ExchangeMessage> messages = null;
            if (cdoMessages != null) {
                int messageCount = cdoMessages.GetCount().getObjectAsInt();
                messages = new ArrayList<ExchangeMessage>();
                for (int i = 0; i < messageCount; i++) {
                    JXCdoMessage message = new JXCdoMessage(_folder.getMySession(),
                        cdoMessages.Item(new JIVariant(i + 1)));
                    MessageProxy messageProxy = new JxchangeMessageProxy(message);
                    // The message number is the 1-based position in the collection; for example,
                    // the third message gets 3.
                    messages.add(new ExchangeMessage(messageProxy, (i + 1)));
                }
            }
            // An empty folder yields an empty array.
            return messages == null ? null : messages.toArray(new ExchangeMessage[messages.size()]);
        } catch (Exception e) {
            throw new RuntimeException("Unable to list messages in folder: " + getName(), e);
        }
    }
}
