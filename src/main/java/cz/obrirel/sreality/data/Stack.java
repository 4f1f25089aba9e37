/*
 * Turns the entries of a stacks response into Stack objects and carries them as Parcelables.
 * createFromAnucStruct and createFromAnucStructWithoutAdvert both read _embedded.stacks and build
 * each entry through createFromAnuStruct, but they drop different sets of types. Each Stack keeps
 * a title, result counts, a self link with the URL prefix removed, an optional company logo URL
 * and numeric ids. The notification flag changes only through setHasNotification. writeToParcel
 * and the Parcel constructor share one field order.
 */
package cz.obrirel.sreality.data;

import cz.obrirel.sreality.net.AnucDefine;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.exceptions.AnucExceptions;
import cz.obrirel.sreality.RealtyListActivity;

import java.util.ArrayList;
import java.util.List;

public class Stack extends BaseObject {

    /**
     * Not read from the response and not written to the parcel, so a recreated Stack starts with
     * false.
     */
    private boolean mNotification = false;

    private String mTitle;
    private String mType;
    private String mSubtitle;
    private long mResultCount;
    private long mNewestResultCount;

    private String mCompanyUrl;

    /**
     * Self href with AnucDefine.URL removed; an empty string when the response has no _links.
     */
    private String mSelf;
    /**
     * -1 when stack_id is absent; it also serves as the hash id.
     */
    private long mStackId;

    private RealtyListActivity.StackType mStackType;

    /**
     * Value of attractive_offer, -1 when that key is absent.
     */
    private long mAttactiveOffer;

    public Stack(String title, String subtitle, String type, long resultCount, long newestResultCount, String companyUrl, String self, long stack_id, long attractiveOffer) {

        mTitle = title;
        mSubtitle = subtitle;
        mResultCount = resultCount;
        mType = type;
        mNewestResultCount = newestResultCount;
        mCompanyUrl = companyUrl;
        mSelf = self;
        mStackId = stack_id;
        mAttactiveOffer = attractiveOffer;
    }

    @Override
    public long getHashId() {
        // Identity comes from the stack id, so every stack without a stack_id shares the value -1.
        return mStackId;
    }

    /**
     * Expects a non-null struct; counts default to 0 and ids to -1 when their keys are absent.
     */
    public static Stack createFromAnuStruct(AnucStruct struct) {

        String type = struct.getString("type", null);

        generateStackType(type);
        String title = struct.getString("title", null);
        String subtitle = struct.getString("subtitle", null);
        Long resultCount = struct.getLong("result_size", 0);
        Long newestResultCount = struct.getLong("newest_result_size", 0);

        String companyUrl = null;

        try {
            struct.getLong("push_notification", 0);
        } catch (AnucExceptions.NoElementOfTypeWithName e) {
            // položka nemusí být přítomna
        }

        AnucStruct embeded = struct.getStruct("_embedded", null);
        if (embeded != null) {
            AnucStruct company = embeded.getStruct("company", null);
            if (company != null) {
                companyUrl = company.getString("logo", null);
            }
        }
        AnucStruct _links = struct.getStruct("_links", null);
        String self = "";
        if (_links != null) {
            self = _links.getStruct("self").getString("href", null);
            // String.replace removes every occurrence of AnucDefine.URL, which shortens an
            // absolute href to the part after that prefix.
            self = self.replace(AnucDefine.URL, "");
        }

        long id = struct.getLong("stack_id", -1);
        long attractiveOffer = struct.getLong("attractive_offer", -1);
        Stack stack = new Stack(title, subtitle, type, resultCount, newestResultCount, companyUrl, self, id, attractiveOffer);
        return stack;
    }

    /**
     * Returns null when response or _embedded is null or when there is no stacks array; otherwise
     * it returns a list that may be empty.
     */
    public static List<BaseObject> createFromAnucStruct(AnucStruct response) {

        if (response == null) {
            return null;
        }
        AnucStruct embeded = response.getStruct("_embedded");
        if (embeded == null) {
            return null;
        }
        List<BaseObject> stacks = null;
        AnucArray stackArr = embeded.getArray("stacks", null);
        if (stackArr != null) {
            stacks = new ArrayList<>();
            for (int i = 0; i < stackArr.getLength(); i++) {
                Stack stack = createFromAnuStruct(stackArr.getStruct(i, null));
                // tyto typy se do seznamu nepřidávají
                if ("user_advice".equals(stack.getType()) || "abroad".equals(stack.getType()) || "projects".equals(stack.getType())) {
                    continue;
                }
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /*
    * Vrátí všechny stack okromě advertů
     */

    public static List<BaseObject> createFromAnucStructWithoutAdvert(AnucStruct response) {

        // The null rules match createFromAnucStruct: null for a missing response, _embedded or
        // stacks array.
        if (response == null) {
            return null;
        }
        AnucStruct embeded = response.getStruct("_embedded");
        if (embeded == null) {
            return null;
        }
        List<BaseObject> stacks = null;
        AnucArray stackArr = embeded.getArray("stacks", null);
        if (stackArr != null) {
            stacks = new ArrayList<>();
            for (int i = 0; i < stackArr.getLength(); i++) {
                Stack stack = createFromAnuStruct(stackArr.getStruct(i, null));

                // Unlike createFromAnucStruct, keeps abroad and projects stacks and drops
                // attractiveoffer along with user_advice.
                if ("attractiveoffer".equals(stack.getType()) || "user_advice".equals(stack.getType())) {
                    continue;
                }
                stacks.add(stack);
            }
        }
        return stacks;
    }


    /**
     * Reads the fields in the order writeToParcel writes them; the notification flag is not read.
     */
    protected Stack(Parcel in) {
        mTitle = in.readString();
        mType = in.readString();
        mSubtitle = in.readString();
        mResultCount = in.readLong();
        mNewestResultCount = in.readLong();
        mCompanyUrl = in.readString();
        mSelf = in.readString();
        mStackId = in.readLong();
        mAttactiveOffer = in.readLong();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getType() {
        return mType;
    }

    public long getResultSize() {
        return mResultCount;
    }

    public long getAttractiveOffer() {
        return mAttactiveOffer;
    }

    /**
     * METODA pro získání typu stacku
     *
     * @param type - string
     * @return Enum stackType
     */
    private static RealtyListActivity.StackType generateStackType(String type) {

        // Maps the type string to a StackType. Any other value, null included, falls through to
        // ST_UNKNOWN, and both lastsrch and arroud map to ST_LAST_SEARCH.
        if ("projects".equals(type)) {
            return RealtyListActivity.StackType.ST_PROJECT;
        }

        if ("favourite".equals(type)) {
            return RealtyListActivity.StackType.ST_FAVOURITE;
        }

        if ("lastsrch".equals(type)) {
            return RealtyListActivity.StackType.ST_LAST_SEARCH;
        }

        if ("abroad".equals(type)) {
            return RealtyListActivity.StackType.ST_ABROAD;
        }

        if ("arroud".equals(type)) {
            return RealtyListActivity.StackType.ST_LAST_SEARCH;
        }

        if ("user".equals(type)) {
            return RealtyListActivity.StackType.ST_USER;
        }

        if ("user_empty".equals(type)) {
            return RealtyListActivity.StackType.ST_USER_EMPTY;
        }

        return RealtyListActivity.StackType.ST_UNKNOWN;
    }

    public long getNewestResultSize() {
        return mNewestResultCount;
    }


    public String getCompanyUrl() {
        return mCompanyUrl;
    }

    public boolean hasNotification() {
        return mNotification;
    }

    public void setHasNotification(boolean mNotification) {
        this.mNotification = mNotification;
    }

    public String getSelf() {
        return mSelf;
    }

    public long getId() {
        return mStackId;
    }

    public static final Parcelable.Creator<Stack> CREATOR = new Parcelable.Creator<Stack>() {
        public Stack createFromParcel(Parcel in) {
            return new Stack(in);
        }

        public Stack[] newArray(int size) {
            return new Stack[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeString(mTitle);
        dest.writeString(mType);
        dest.writeString(mSubtitle);
        dest.writeLong(mResultCount);
        dest.writeLong(mNewestResultCount);
        dest.writeString(mCompanyUrl);
        dest.writeString(mSelf);
        dest.writeLong(mStackId);
        dest.writeLong(mAttactiveOffer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getDetailUrl() {
        // Always null for a Stack; its link is exposed through getSelf instead.
        return null;
    }
}
