package kernel;

import animation.Animation;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resource manager that loads resources from pak archives and keeps
 * them in a reference counted hash table.<br>
 */
public final class KResource
{
    static KRes[] hashMap = new KRes[600];
    static int[] hashMapID = new int[600];
    /**
     * Holds free slot indexes 400..599 as a stack that grows from both ends; the top end serves
     * ordinary resources and the bottom end lists and user resources.
     */
    private static short[] bucketEmptyList = new short[200]; // Maximum number of special files (images, user resources, lists).
    private static short bucketEmptyListStackTop;
    private static short bucketEmptyListStackBottom;
    public static byte loaderStatus = 100;
    private static int nObjToLoad;
    private static int nLoadedObj;
    private static Vector resQueue = new Vector(); //queue of loaded objects
    private static Vector LoadingLists = new Vector();
    // When set, palettes used by loadPalettedImage are queued instead of released.
    public static boolean persistentPalette = false;
    private static KFileBuffer pakCached = null;
    private static int pakCachedID = -1;

    /**
     * Initialize the fixed size hash table and the stack of free slots.
     */
    private static final void initHashTable()
    {
        // Both pointers start inclusive: the top at the last entry, the bottom at the first.
        bucketEmptyListStackTop = 199;
        bucketEmptyListStackBottom = 0;
        for (short i = 599; i >= 0; i--)
        {
            KResource.hashMap[i] = new KRes();
            // 65535 marks an empty slot, as no real id uses it.
            KResource.hashMapID[i] = 65535;
        }
        // Fill the bucketEmptyList with 200 indexes numbered from 400 to 599.
        for (short i = 199; i >= 0; i--)
        {
            // Entry i holds 599 - i, so the top pointer first hands out 400 and the bottom pointer
            // first hands out 599.
            KResource.bucketEmptyList[i] = (short)(600 - i - 1);
        }
    }


    /**
     * Add a new resource object to the resource map. The slot is chosen
     * by the hash formula; if that slot is taken, or the object is a loading
     * list or a user resource, a free slot from the upper 200 entries is used.
     * Loading lists and user resources take free slots from the bottom of the
     * free-slot stack, other resources from its top.
     * @param refObj The object to reference
     * @param iID Resource id
     * @return The KRes object created from the object
     */
    private static KRes addObject(Object refObj, int iID)
    {
        short targetPos = hashFormula(iID);
        // Colliding ids, lists and user resources all go to the overflow area 400..599; the stack
        // is unchecked, so more than 200 such entries runs off its ends.
        if ((KResource.hashMap[targetPos].ro_hHandle != -1) ||
            (iID == (KResource.CHAIN_LOADING_LIST)) ||
            (iID == KResource.USER_RESOURCE))
        {
            // Only the low 16 bits decide the end, so paletted image ids whose resource part is at
            // or above USER_RESOURCE also use the bottom.
            targetPos = ((iID & 0xFFFF) >= KResource.USER_RESOURCE) ?
                KResource.findBucketSpaceBottom() : KResource.findBucketSpaceTop();
        }
        KResource.hashMap[targetPos].ro_hHandle = targetPos;
        KResource.hashMap[targetPos].ro_ref = refObj;
        KResource.hashMap[targetPos].ro_count = 1;
        // Keep track of which id refers to this position on the hashmap.
        KResource.hashMapID[targetPos] = iID;
        // Return the KRes object for our new resource.
        return KResource.hashMap[targetPos];
    }


    /**
     * Finds the map index of the given resource id. The slot given by the
     * hash formula is checked first; if it holds another id, the upper
     * 200 entries of the map are searched linearly.
     * @param iRes Resource identifier
     * @return If the resource is found, the map index is returned
     * otherwise -1 is given
     */
    private static short findResById(int iRes)
    {
        short targetPos = KResource.hashFormula(iRes);
        // Lists share one id and are never looked up, so every list gets its own entry.
        if (iRes != KResource.CHAIN_LOADING_LIST) //dummy id for lists
        {
            if (KResource.hashMapID[targetPos] == iRes)
            {
                return targetPos;
            } // Not in its hash slot, linear search time...
            for (short i = 599; i >= 400; i--)
            {
                if (KResource.hashMapID[i] == iRes)
                {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Based on a particular resource ID, figure out where we should
     * begin to look in the hashtable:<br>
     * targetPosition = (low 10 bits + next 6 bits + high 16 bits) % 400
     * @param iRes
     * The user defined resource identifier
     * @return The location of where to start the search in the
     * hashtable
     */
    private static final short hashFormula(int iRes)
    {
        // The result is below 400, keeping hashed slots separate from the overflow area; e.g. id
        // 1025 gives (1 + 1 + 0) % 400 = 2.
        return (short)(((iRes & 1023) + ((iRes >> 10) & 63) + (iRes >> 16)) % 400);
    }


    /**
     * Returns the next position of an empty space at the top of the hash table,
     * this method works as a STACK so no holes are possible to find (as long as
     * the system properly overwrites the resources).
     * @return The index to a free place in the hashtable
     */
    private static final short findBucketSpaceTop()
    {
        return KResource.bucketEmptyList[KResource.bucketEmptyListStackTop--];
    }


    /**
     * Returns a space at the bottom of the hashtable.
     * @return The index in the hashtable of a free place
     */
    private static final short findBucketSpaceBottom()
    {
        return KResource.bucketEmptyList[KResource.bucketEmptyListStackBottom++];
    }


    /**
     * Returns a resource identified by a numeric ID.
     * @param iHandle map index (ro_hHandle) of the resource
     * @return KRes object associated with the ID, or null for an index
     * outside the map
     */
    public static final KRes getResObject(int iHandle)
    {
        if (iHandle >= 600 || iHandle < 0)
        {
            return null;
        }
        return KResource.hashMap[iHandle];
    }


    /**
     * Frees a resource from our resources map.  In the event that it is
     * a resource list then we free the resources the list points to first,
     * then remove the list from the map.
     * @param iHandle map index (ro_hHandle) of the resource to remove
     * @return always null
     */
    public static final KRes releaseRes(int iHandle)
    {
        KRes res = KResource.hashMap[iHandle];
        // This slot is already empty.
        if (res.ro_ref == null)
        {
            return null;
        }
        // It is a list, release the listed resources too.
        if ((iHandle > 400) && (KResource.hashMapID[iHandle] == KResource.CHAIN_LOADING_LIST))
        {
            int[] resList = (int[])res.ro_ref;
            for (int i = resList.length - 1; i >= 0; i--)
            {
                // List entries hold map handles, replaced during loading, so each listed resource
                // loses one reference.
                KResource.releaseRes(resList[i]);
            }
        }
        // Decrement the reference count, if done remove from map.
        if (--res.ro_count <= 0)
        {
            int staticID = (KResource.hashMapID[iHandle] & 0xFFFF);
            KResource.hashMapID[iHandle] = 65535;
            res.ro_ref = null;
            res.ro_hHandle = -1;
            // Put the slot back onto the bucketEmptyList for later reuse
            if (iHandle > 400)
            {
                // A slot goes back to the same end it was taken from, keeping both stacks
                // consistent.
                if (staticID >= USER_RESOURCE)
                {
                    KResource.bucketEmptyList[--KResource.bucketEmptyListStackBottom] = (short)iHandle;
                }
                else
                {
                    KResource.bucketEmptyList[++KResource.bucketEmptyListStackTop] = (short)iHandle;
                }
            }
        }
        return null;
    }

    /**
     * Initialize KResource static class. Resets the hash table,
     * the loading status data and the pak cache.
     */
    public static final void init()
    {
        KResource.nObjToLoad = 0;
        KResource.nLoadedObj = 0;
        KResource.initHashTable();
        KResource.clearCache();
    }


    /**
     * Loads all pending loading lists, queueing every loaded resource
     * and updating the loader status.
     */
    private static final void loadListCore()
    {
        while ((KResource.LoadingLists.size() != 0))
        {
            int[] refList = (int[])KResource.LoadingLists.firstElement();
            KResource.LoadingLists.removeElementAt(0);
            // Grows the vector ahead of time; the list being processed has already been removed.
            KResource.LoadingLists.ensureCapacity(KResource.LoadingLists.size() + refList.length);
            for (int j = 0; j < refList.length; j++)
            {
                KRes res = KResource.load(refList[j], TYPE_COMPRESSED);
                KResource.nLoadedObj++;
                KResource.resQueue.addElement(res);
                // The list now refers to map slots rather than resource ids, which releaseRes
                // relies on.
                refList[j] = res.ro_hHandle;
                // Status is a percentage over all objects requested since the last full load; both
                // counts reset only on reaching 100.
                KResource.loaderStatus = (byte)(KResource.nLoadedObj * 100 / KResource.nObjToLoad);
            }
        }
        if (KResource.loaderStatus == 100)
        {
            KResource.nObjToLoad = 0;
            KResource.nLoadedObj = 0;
        }
    }


    /**
     * Add a KRes object that references a chain list inside the
     * resource map.
     * @param iarLoadingList Chain list object
     * @return Returns a reference to the new KRes
     */
    private static KRes registerLoadingList(int[] iarLoadingList)
    {
        int[] loadingList = new int[iarLoadingList.length];

        System.arraycopy(iarLoadingList, 0, loadingList, 0, iarLoadingList.length);
        return KResource.addObject(loadingList, KResource.CHAIN_LOADING_LIST);
    }


    /**
     * Dequeue loaded objects and/or chains.
     * @return The oldest added to the loaded objects queue, or null
     * if there are no objects on the queue.
     */
    public static final KRes dequeueRes()
    {
        KRes resource = null;
        if (KResource.resQueue != null)
        {
            if (KResource.resQueue.size() == 0)
            {
                // An empty queue gives null and stays for the next list.
                return null;
            }
            resource = (KRes)KResource.resQueue.firstElement();
            KResource.resQueue.removeElementAt(0);
        }
        return resource;
    }


    /**
     * Load a list of resources. The list is registered in the resource map,
     * then every resource in it is loaded and queued.
     * @param iarList int[] of resource ids.
     * @return KRes reference to the registered list; its entries are replaced
     * by the map handles of the loaded resources.
     */
    public static final KRes loadList(int[] iarList)
    {
        KRes r = KResource.registerLoadingList(iarList);
        KResource.nObjToLoad += iarList.length;
        // The copied list goes in the queue so the handle rewrite shows in the registered list.
        KResource.LoadingLists.addElement(r.ro_ref);
        KResource.loadListCore();
        return r;
    }

    /**
     * Load a file outside a pak, still using the resource management
     * layer and hashmap to keep track of future internal refs.
     * @param sfile Filename
     * @param type Resource type (look at constants)
     * @return A reference to the loaded resource, or null if the type is not supported
     */
    public static final KRes load(String sfile, int type)
    {
        KRes res = null;
        Object obj = null;
        KFileBuffer buff = new KFileBuffer(sfile);
        switch (type)
        {
            case TYPE_IMAGE:
                obj = Image.createImage(buff.m_data, buff.m_start, buff.getLength());
                res = KResource.addUserResource(obj);
                break;
            case TYPE_USERRESOURCE:
            case TYPE_COMPRESSED:
            case TYPE_ASCII:
                obj = buff.getByteArray();
                res = KResource.addUserResource(obj);
                break;
            case TYPE_FONT:
                obj = new KFont(buff);
                res = KResource.addUserResource(obj);
                break;
            case TYPE_FILEBUFFER:
            // Types 8 and 125 are kept as file buffers, like loaderCore; 125 is what loadSinTable
            // requests.
            case 8:
            case TYPE_TILES:
            case TYPE_MUSIC:
            case 125:
                obj = buff;
                res = KResource.addUserResource(obj);
                break;
            default:
                return null;
        }
        return res;
    }

    /**
     * Loads a particular resource from a pak.  If this particular resource
     * has already been loaded then its reference count is increased and a
     * reference to it is returned.
     * Ids without a pak number in the high 16 bits are passed on to
     * load(short, int). For TYPE_COMPRESSED and TYPE_ASCII the type is read
     * from the first byte of the resource data. Images are loaded with the
     * palette given in the high 16 bits.
     * @param iResID Resource id, 16 least significant bits denote
     * resource id, 16 most significant bits denote the palette resource.
     * @param type Type of resource, might be overwritten in some
     * circumstances.
     * @return A reference to the loaded resource
     */
    public static final KRes load(int iResID, int type)
    {
        KRes res = null;
        Object obj = null;
        KFileBuffer buff = null;
        int rid = iResID;
        short resNo = (short)(iResID & 0xFFFF);
        // Ids with no high half are plain pak ids: bits 10..15 select the pak, the low 10 bits the
        // entry.
        if ((rid & 0xFFFF0000) == 0) //if there is no paknumber
        {
            return KResource.load(resNo, type);
        }
        else if ((type == TYPE_COMPRESSED) || (type == TYPE_ASCII))
        {
            //Load the resource ID from file and make specific loading later
            buff = KResource.loadFileBufferFromPak((byte)((iResID & 0xffff) >> 10), (short)(iResID & 1023));
            obj = buff;
            // The type read here is not skipped, and the buffer becomes obj, so only images are
            // rebuilt with a palette; other types keep the raw buffer.
            type = buff.readByte();
        }
        switch (type)
        {
            case TYPE_IMAGE:
                resNo = (short)((iResID & 0xffff0000) >> 16);
                obj = KResource.loadPalettedImage(iResID & 0xffff, resNo);
                break;
        }
        // With obj null, the paletted id is reduced to its low 16 bits and loaded as a plain
        // resource.
        if (obj == null)
        {
            // For unspecified resource type.
            return KResource.load((short)(iResID & 0xFFFF), type);
        }
        
        // Paletted images are keyed by the full id, so the same image with different palettes is
        // kept apart.
        short hashIndex = KResource.findResById(rid);
        if (hashIndex == -1)
        {
            res = KResource.addObject(obj, rid);
        }
        else
        {
            res = KResource.getResObject(hashIndex);
            res.ro_count++;
        }

        return res;
    }

    /**
     * Load a resource from a .pak file embedded with the JAR.
     * @param iResID The resource ID, bits 10 and up select the pak, the
     * low 10 bits the entry inside it.
     * @param type The resource type
     * @return A reference to the loaded resource
     */
    public static final KRes load(short iResID, int type)
    {
        KRes res = null;
        short hashIndex = KResource.findResById(iResID);
        // Resource not found
        if (hashIndex == -1)
        {
            res = KResource.addObject(KResource.loaderCore(iResID, type), iResID);
        }
        else
        // Found it, let's give a reference to the existing one.
        {
            res = KResource.getResObject(hashIndex);
            // Increase the reference count for the existing map.
            res.ro_count++;
            switch (type)
            {
                case TYPE_ANIM:
                    (((Animation)res.ro_ref)).incImageRefCount();
                    break;
            }
        }
        return res;
    }

    /**
     * Loads raw data from a pak, and transforms it to a final format (resource).
     * Except for fonts, the real type is read from the first byte of the
     * resource data. A type byte of 9 marks a redirected entry: the next byte is
     * the type and the following short names the entry inside the loaded data
     * that holds the resource.
     * @param iResID Resource ID
     * @param type The requested resource type
     * @return A reference to the loaded resource, or null for an unknown type
     */
    private static final Object loaderCore(short iResID, int type)
    {
        Object resourceObj = null;
        KFileBuffer raw = null;
        KFileBuffer decompressed = null;
        byte pak = (byte)(iResID >> 10);
        short resNo = (short)(iResID & 1023);
        boolean isCompressed = false;
        switch (type)
        {
            case TYPE_COMPRESSED:
                raw = KResource.loadFileBufferFromPak(pak, resNo);
                // Get the first byte in order to see how we should load it.
                type = raw.readByte();
                raw.m_start++;
                if (type == 9)
                {
                    type = raw.readByte();
                    isCompressed = true;
                }
                break;
            case TYPE_FONT: // No need to load a buffer, we make fonts differently
                break;
            default:
                raw = KResource.loadFileBufferFromPak(pak, resNo);
                type = raw.readByte();
                raw.m_start++;
                // ASCII data outside the compressed path is stored as a byte array user resource.
                if (type == TYPE_ASCII)
                {
                    type = TYPE_USERRESOURCE;
                }
                if (type == 9)
                {
                    type = raw.readByte();
                    isCompressed = true;
                }
                break;
        }
        if (isCompressed)
        {
            // A type byte of 9 is followed by a short naming the entry inside this data; the
            // buffer is rewound so that lookup uses this data as a pak.
            iResID = raw.readShort();
            raw.m_start = 0;
            decompressed = KResource.loadFileBufferFromPak(raw, (short)(iResID & 1023));
            decompressed.m_start++;
            decompressed.Seek(0);
            raw = decompressed;
        }
        // Manual switch to determine the resource type we just loaded.
        switch (type)
        {
            case TYPE_IMAGE:
                resourceObj = Image.createImage(raw.m_data, raw.m_pos, raw.getLength());
                break;
                case TYPE_USERRESOURCE:
                case TYPE_ASCII:
                case TYPE_RAWFILEBUFFER:
                    // Store the data as a byte[].
                    resourceObj = raw.getByteArray();
                    break;
                case TYPE_FILEBUFFER:
                case 8:
                case TYPE_TILES:
                case TYPE_MUSIC:
                case 125:
                    resourceObj = new KFileBuffer(raw, 0, raw.getLength());
                    break;
                case TYPE_ANIM:
                    resourceObj = new Animation(raw, iResID);
                    break;
                case TYPE_FONT:
                    resourceObj = new KFont(raw);
                    break;
                case TYPE_COMPRESSED:
                    resourceObj = raw.m_data;
                    break;
                default:
                    resourceObj = (null);
        }
        return resourceObj;
    }

    /**
     * Loads an image from the paks, replaces its palette data with the
     * given palette resource and returns the new modified image.
     * @param iImgResID The image resource ID
     * @param iPlteResID The palette resource ID
     * @return The created image
     */
    private static Image loadPalettedImage(int iImgResID, int iPlteResID)
    {
        short resNo = (short)(iImgResID & 1023);
        KRes paletteRes;
        byte[] fileData;
        byte[] palette;
        byte pak = (byte)(iImgResID >> 10);
        KFileBuffer buff = KResource.loadFileBufferFromPak(pak, resNo);
        // Load the corresponding palette.
        paletteRes = KResource.load((short)iPlteResID, TYPE_RAWFILEBUFFER);
        palette = ((byte[])paletteRes.ro_ref);
        buff.m_start++;
        buff.Seek(0);
        fileData = buff.readBytes(0, 0);
        // Palette bytes overwrite the image at offset 41, the palette data after signature, IHDR
        // and the palette chunk header; the palette must match the original length, and the CRC is
        // not recomputed here.
        System.arraycopy(palette, 0, fileData, 41, palette.length);
        // Parse the PNG data
        Image img = Image.createImage(fileData, 0, fileData.length);
        // Keep the palette loaded if requested, otherwise release it.
        if (persistentPalette)
        {
            // Queued so the caller can dequeue and release it later; the reference count stays
            // held until then.
            KResource.resQueue.addElement(paletteRes);
        }
        else
        {
            KResource.releaseRes(paletteRes.ro_hHandle);
        }
        fileData = null;
        return img;
    }


    /**
     * Adds an object to the resource map as a user resource.
     * @param iMem the object to add
     * @return the KRes referencing the object
     */
    public static final KRes addUserResource(Object iMem)
    {
        return KResource.addObject(iMem, KResource.USER_RESOURCE);
    }


    public static final void clearCache()
    {
        pakCached = null;
        pakCachedID = -1;
    }


    /**
     * Loads an entire pak file inside a KFileBuffer and returns it.
     * If the pak is already cached, the cached buffer is returned;
     * otherwise the cached pak is replaced by the new one.
     * @param iNumPak Relative number identifier of the pak, i.e. the
     * pak squence number
     * @return Buffer with the entire pak
     */
    private static final KFileBuffer loadPakFile(byte iNumPak)
    {
        KFileBuffer pak = null;
        // Only one pak is cached, so alternating between paks reloads the whole file each time.
        if (KResource.pakCachedID == iNumPak)
        {
            pak = KResource.pakCached;
        }
        else // Drop the old pak buffer and put the new one in.
        {
            KResource.pakCached = null;
            KResource.pakCached = new KFileBuffer(iNumPak + ".pak");
            KResource.pakCachedID = iNumPak;
            pak = KResource.pakCached;
        }
        return pak;
    }


    /**
     * Returns a buffer of a specified resource in a pak file.
     * Warning!  We load the entire pak file in order to do this.
     * @param iNumPak The pak number in the resource JAR.
     * @param iResNo The resource number
     * @return KFileBuffer containing the resource data
     */
    private static final KFileBuffer loadFileBufferFromPak(byte iNumPak, short iResNo)
    {
        return KResource.loadFileBufferFromPak(loadPakFile(iNumPak), iResNo);
    }


    /**
     * Returns a KFileBuffer for the particular index from pack
     * @param kbufPak
     * @param iResNo
     * @return kfilebuffer for index
     */
    public static final KFileBuffer loadFileBufferFromPak(KFileBuffer kbufPak, short iResNo)
    {
        // The pak starts with a 2 byte entry count, then count + 1 absolute 4 byte boundaries:
        // entry i runs from boundary i to boundary i + 1, which is read into iEnd.
        kbufPak.Seek(2 + (iResNo << 2));
        int iOffset = kbufPak.readInt();
        int iEnd = kbufPak.readInt();
        return new KFileBuffer(kbufPak.m_data, iOffset, iEnd);
    }


    /**
     * Returns the number of data blocks in a pak file, make sure to
     * leave the seek pointer at byte zero before reading it.
     * @return Integer number
     */
    public static final int getNumberPakEntries(KFileBuffer kbufPak)
    {
        int oldPos = kbufPak.Tell();
        short entries = kbufPak.readShort();
        kbufPak.Seek(oldPos);
        return entries;
    }


    /**
     * Creates a image using Image.createImage( width, height ) and adds it
     * as a user resource.
     * @param w the image width
     * @param h the image height
     * @return the KRes referencing the new image
     */
    public final static KRes createImage(int w, int h)
    {
        return KResource.addUserResource(Image.createImage(w, h));
    }


    /**
     * Creates a image using Image.createImage( byte[] buff.start, buff.length)
     * and adds it as a user resource.
     * @param buff KFileBuffer representing the image data
     * @return KRes referencing the image
     */
    public final static KRes createImage(final KFileBuffer buff)
    {
        Image img = null;
        final int w = 1;
        final int h = 1;
        int length = buff.m_end - buff.m_pos;
        try
        {
            img = Image.createImage(buff.m_data, buff.m_pos, length);
        }
        catch (Exception e)
        {
            //when for unknown reason this fail, a dummy image is created
            img = KGraphics.createImage( w, h );
        }
        // The buffer is advanced past the image data in either case.
        buff.m_pos += length;
        return KResource.addUserResource(img);
    }


    private static final int CHAIN_LOADING_LIST = 65534; //iType pointer to loading lists
    private static final int USER_RESOURCE = 65533; //marker for added user resources
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_FONT = 3;
    private static final int TYPE_ANIM = 4;
    private static final int TYPE_USERRESOURCE = 5;
    private static final int TYPE_RAWFILEBUFFER = 6;
    private static final int TYPE_FILEBUFFER = 7; //gives a KFileBuffer
    private static final int TYPE_TILES = 10;
    private static final int TYPE_COMPRESSED = 126; //type is read from the resource data
    private static final int TYPE_ASCII = 127;//Plain ASCII data, treat it just as regular byte[]
    private static final int TYPE_MUSIC = 11;

}
