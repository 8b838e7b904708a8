/*
 * Shows release notes from a raw XML resource as an expandable list, with one group per release
 * version and its notes as children. ReleaseNotesAdapter parses the XML in its constructor, sorts
 * the releases newest first, and builds every row as a new fixed-height TextView. setupContent
 * installs the adapter and expands the first group when any release was read. Only an OK button is
 * offered, and onOk does nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.RawResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.Version;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WhatsNewDialog extends DialogBase {
    ExpandableListView releaseList = null;

    public WhatsNewDialog(Context context) {
        super(context, LayoutIds.whats_new_layout);
    }

    @Override
    protected void onShown() {

    }

    /**
     * Nothing here is edited, so no cancel button is offered.
     */
    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.change_log_title);
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        releaseList = v.findViewById(ViewIds.newList);
        ReleaseNotesAdapter adapter = new ReleaseNotesAdapter(releaseList.getContext());
        releaseList.setAdapter(adapter);

        // Group 0 is the first sorted entry: the newest parsable version when there is one. An
        // empty list, from a parse failure or from no releases, expands nothing.
        if(adapter.releases.size()>0)
        {
            releaseList.expandGroup(0);
        }
    }

    @Override
    protected void onOk() {

    }

    public class ReleaseNotesAdapter extends BaseExpandableListAdapter {
        /**
         * Filled and sorted once by the constructor; group positions index straight into it.
         */
        ArrayList<ReleaseEntry> releases = new ArrayList<ReleaseEntry>();
        Context context = null;
        /**
         * Pixel sizes computed once: 64 dp rows and a 36 dp left indent, rounded to the nearest
         * pixel. At density 1.5 they are 96 and 54 px.
         */
        final int rowHeight;
        final int indentPadding;

        /**
         * One release: the raw version string used as the group label, its note texts in XML
         * order, and a parsed Version that is null when parsing throws.
         */
        class ReleaseEntry implements Comparable<ReleaseEntry>
        {
            final String version;
            final ArrayList<String> notes = new ArrayList<String>();
            Version parsedVersion;

            public ReleaseEntry(String version)
            {
                this.version = version;

                try
                {
                    parsedVersion = new Version(version);
                }
                catch(Exception ex)
                {
                    parsedVersion = null;
                }
            }

            @Override
            public String toString() {
                return version;
            }

            // Newest versions first; entries without a parsable version go last
            @Override
            public int compareTo(ReleaseEntry other) {
                // Both null gives 0; only other null gives -1, putting this first; only this null
                // gives 1. Otherwise the -1 multiplier reverses the Version order.
                if(other.parsedVersion==null)
                {
                    return this.parsedVersion==null ? 0 : -1;
                }

                if(this.parsedVersion==null)
                {
                    return 1;
                }

                return this.parsedVersion.compareTo(other.parsedVersion) * -1;
            }
        }

        public ReleaseNotesAdapter(Context context)
        {
            this.context = context;

            rowHeight = (int) (64 * this.context.getResources().getDisplayMetrics().density + 0.5f);
            indentPadding = (int) (36 * this.context.getResources().getDisplayMetrics().density + 0.5f);

            DocumentBuilderFactory dbFactory;
            DocumentBuilder dBuilder;
            // Any exception from the factory, the resource, the parser or parseReleases is
            // swallowed. A failure partway keeps the releases added so far, in file order, because
            // the sort runs only after the loop. The try-with-resources closes the stream either
            // way.
            try {
                dbFactory = DocumentBuilderFactory.newInstance();
                dBuilder = dbFactory.newDocumentBuilder();

                try(InputStream is = this.context.getResources().openRawResource(RawResources.release_notes))
                {
                    Document doc = dBuilder.parse(is);

                    if(doc!=null)
                    {
                        parseReleases(doc);
                    }
                }
            }
            catch (Exception e) {
            }
        }

        protected void parseReleases(Document doc) throws XPathExpressionException {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            // rexpr matches Release elements under the Releases root element. nexpr is relative
            // and matches the Note children of each release node.
            XPathExpression rexpr = xpath.compile( "Releases/Release" );
            XPathExpression nexpr = xpath.compile( "Note" );
            Object result;
            NodeList releaseNodes, noteNodes;
            Node releaseNode, n;

            result = rexpr.evaluate( doc, XPathConstants.NODESET );
            releaseNodes = (NodeList) result;

            for ( int i = 0; i < releaseNodes.getLength(); i++ ) {
                releaseNode = releaseNodes.item( i );
                NamedNodeMap map = releaseNode.getAttributes();
                // A Release without a version attribute gives null here. The exception that
                // follows ends parsing through the constructor's catch.
                String version = map.getNamedItem("version").getNodeValue();

                ReleaseEntry release = new ReleaseEntry(version);
                result = nexpr.evaluate( releaseNode, XPathConstants.NODESET );
                noteNodes = (NodeList) result;

                for( int j = 0; j < noteNodes.getLength(); j++ )
                {
                    n = noteNodes.item(j);
                    release.notes.add(n.getTextContent());
                }

                releases.add(release);
            }

            // Orders the list with ReleaseEntry.compareTo. Collections.sort is stable, so equal
            // entries keep their file order.
            Collections.sort(releases);
        }

        /**
         * Positions out of range return null, which the view methods show as an empty row.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if(groupPosition< releases.size())
            {
                ReleaseEntry entry = releases.get(groupPosition);
                if(childPosition<entry.notes.size())
                {
                    return entry.notes.get(childPosition);
                }
            }

            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is built on every call; convertView is not reused.
            TextView v = createRowView();

            Object o = getChild(groupPosition,childPosition);
            if(o!=null)
            {
                v.setText(o.toString());
            }
            else
            {
                v.setText("");
            }

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(groupPosition< releases.size())
            {
                return releases.get(groupPosition).notes.size();
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if(groupPosition< releases.size()) {
                return releases.get(groupPosition);
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            return releases.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView v = createRowView();

            Object o = getGroup(groupPosition);
            if(o!=null)
            {
                v.setText(o.toString());
            }
            else
            {
                v.setText("");
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Rows span the full width at rowHeight, centred vertically, left-aligned and indented by
         * indentPadding. setHorizontallyScrolling(false) lets long notes wrap.
         */
        protected TextView createRowView() {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    rowHeight);
            TextView t = new TextView(context);
            t.setHorizontallyScrolling(false);
            t.setLayoutParams(lp);
            t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            t.setPadding(indentPadding,0,0,0);
            return t;
        }
    }
}
