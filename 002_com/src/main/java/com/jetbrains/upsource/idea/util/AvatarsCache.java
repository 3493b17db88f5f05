/*
 * Downloads avatar images by URL, scales them to square sizes and caches both the originals and
 * the scaled copies behind soft references, so the garbage collector can drop them under memory
 * pressure. Callers either read only what is already cached, or start a load on a pooled thread
 * whose result map reaches their consumer through Util.invokeLater. A load builds url and size
 * pairs, answers what it can from the scaled cache, fetches the missing originals from the raw
 * cache or the network, then scales and stores them. Images are read with the thread's context
 * class loader set to a private loader that defines the SVG ImageIO plugin and Batik classes
 * itself. The SVG reader provider is registered once, when the singleton is first created.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.reference.SoftReference;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvatarsCache {

  private static final Logger LOG = Logger.getInstance(AvatarsCache.class);

  /**
   * Created lazily inside the synchronized getInstance, so the SVG provider registration runs
   * once.
   */
  private static volatile AvatarsCache ourInstance;

  /**
   * Original downloaded images keyed by URL. A reference the collector has cleared counts as a
   * cache miss.
   */
  private final Map<String, SoftReference<BufferedImage>> myMap = new ConcurrentHashMap<>();
  /**
   * Scaled images per URL, keyed by size. The whole per-URL map is held softly, so clearing it
   * drops every size of that URL at once.
   */
  private final Map<String, SoftReference<Map<Dimension, BufferedImage>>> myScaledMap = new ConcurrentHashMap<>();

  /**
   * Read from the bundled resource once and shared by all instances, guarded by
   * ourDefaultAvatarLock.
   */
  private static BufferedImage ourDefaultAvatar;
  private static final Object ourDefaultAvatarLock = new Object();

  /**
   * Scaled default avatars keyed by exact width and height; unlike the other caches these are held
   * strongly.
   */
  private final Map<Dimension, BufferedImage> myDefaultAvatarsMap = new ConcurrentHashMap<>();

  private static final ClassLoader ourClassLoader = new OurClassLoader(); // loads the SVG ImageIO plugin and Batik classes itself

  private AvatarsCache() {
  }

  /**
   * The SVG provider class is loaded and instantiated through ourClassLoader while it is also the
   * context loader, then registered with the default IIORegistry. Any failure is only logged at
   * debug level, so the cache still works, just without SVG support.
   */
  @NotNull
  public static synchronized AvatarsCache getInstance() {
    if (ourInstance == null) {
      doWithOurClassLoader(() -> {
        try {
          Class<?> clazz = ourClassLoader.loadClass(SVG_IMAGE_READER_SPI_CLASS);
          IIORegistry.getDefaultInstance().registerServiceProvider(clazz.newInstance());
        }
        catch (Throwable t) {
          LOG.debug(t);
        }
      });
      ourInstance = new AvatarsCache();
    }
    return ourInstance;
  }

  /**
   * The previous context class loader is restored in finally, so the thread gets it back even when
   * the action throws.
   */
  private static void doWithOurClassLoader(@NotNull Action action) {
    Thread thread = Thread.currentThread();
    ClassLoader l = thread.getContextClassLoader();
    thread.setContextClassLoader(ourClassLoader);
    try {
      action.doIt();
    }
    finally {
      thread.setContextClassLoader(l);
    }
  }

  /**
   * Reads the caches only and never downloads. URLs with no cached scaled image are absent from
   * the result, while .svg URLs get the default avatar. Sizes are squares, so the key keeps just
   * the width: size 32 becomes Dimension(32, 32) and the key becomes (url, 32).
   */
  public static Map<Pair<String, Integer>, BufferedImage> getCachedAvatars(@NotNull Set<String> avatarUrls, int avatarSize) {
    Map<Pair<String, Dimension>, BufferedImage> map = new HashMap<>();
    getInstance().fillScaledImagesFromCache(ContainerUtil.map(avatarUrls, url -> Pair.create(url, new Dimension(avatarSize, avatarSize))),
                                            map);
    Map<Pair<String, Integer>, BufferedImage> result = new HashMap<>();
    for (Entry<Pair<String, Dimension>, BufferedImage> entry : map.entrySet()) {
      result.put(Pair.create(entry.getKey().getFirst(), entry.getKey().getSecond().width), entry.getValue());
    }
    return result;
  }

  /**
   * Uses the default modality state for delivering the result.
   */
  public static void loadAvatarsInBackground(@NotNull final Set<String> avatarUrls,
                                             @NotNull final Consumer<Map<Pair<String, Integer>, BufferedImage>> consumer,
                                             final int avatarSize) {
    loadAvatarsInBackground(avatarUrls, consumer, avatarSize, ModalityState.defaultModalityState());
  }

  public static void loadAvatarsInBackground(@NotNull final Set<String> avatarUrls,
                                             @NotNull final Consumer<Map<Pair<String, Integer>, BufferedImage>> consumer,
                                             final int avatarSize,
                                             @NotNull ModalityState modalityState) {
    loadAvatarsInBackground(avatarUrls, consumer, Collections.singleton(avatarSize), modalityState);
  }

  /**
   * The finally block makes sure the consumer is always called, with an empty map if loading
   * threw. The result is handed over through Util.invokeLater with the given modality state.
   */
  public static void loadAvatarsInBackground(@NotNull final Set<String> avatarUrls,
                                             @NotNull final Consumer<Map<Pair<String, Integer>, BufferedImage>> consumer,
                                             @NotNull final Set<Integer> avatarSizes,
                                             @NotNull ModalityState modalityState) {

    Util.executeOnPooledThread(() -> {
        Map<Pair<String, Integer>, BufferedImage> loadedAvatars = Collections.emptyMap();
        try {
          loadedAvatars = loadAvatars(avatarUrls, avatarSizes);
        }
        finally {
          final Map<Pair<String, Integer>, BufferedImage> finalLoadedAvatars = loadedAvatars;
          Util.invokeLater( () -> consumer.consume(finalLoadedAvatars), modalityState);
        }
      });
  }

  /**
   * Turns each int size n into an n by n Dimension, then maps the result keys back to (url,
   * width).
   */
  @NotNull
  private static Map<Pair<String, Integer>, BufferedImage> loadAvatars(@NotNull Set<String> avatarUrls, @NotNull Set<Integer> avatarSizes) {
    Map<Pair<String, Integer>, BufferedImage> result = new HashMap<>();
    Map<Pair<String, Dimension>, BufferedImage> map = getInstance().loadImages(avatarUrls, ContainerUtil.map(avatarSizes, n -> new Dimension(n, n)));
    for (Entry<Pair<String, Dimension>, BufferedImage> entry : map.entrySet()) {
      result.put(Pair.create(entry.getKey().getFirst(), entry.getKey().getSecond().width), entry.getValue());
    }
    return result;
  }

  /**
   * Builds every url and size pair; for example, 2 URLs and 2 sizes give 4 pairs. The cache lookup
   * removes the pairs it can answer, so if one URL is cached at 32, 3 pairs remain. Only those
   * remaining URLs are loaded, then scaled and stored. URLs that fail to load are missing from the
   * result.
   */
  @NotNull
  private Map<Pair<String, Dimension>, BufferedImage> loadImages(@NotNull Collection<String> urls, @NotNull Collection<Dimension> sizes) {
    if (urls.isEmpty() || sizes.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<Pair<String, Dimension>, BufferedImage> result = new HashMap<>();

    Set<Pair<String, Dimension>> pairs = new HashSet<>(urls.size() * sizes.size());
    for (String url : urls) {
      for (Dimension size : sizes) {
        pairs.add(Pair.create(url, size));
      }
    }

    // Mutates pairs: every pair that is satisfied here is removed, so afterwards pairs holds only
    // the ones still needing an image.
    fillScaledImagesFromCache(pairs, result);
    if (pairs.isEmpty()) {
      return result;
    }

    // the remaining pairs have no cached scaled image
    Map<String, BufferedImage> nonScaledImages = loadImages(ContainerUtil.map(pairs, pair -> pair.getFirst()));

    for (Pair<String, Dimension> pair : pairs) { // no scaled images for these urls, need to scale
      String url = pair.getFirst();
      Dimension size = pair.getSecond();
      BufferedImage image = nonScaledImages.get(url);
      if (image != null) {
        BufferedImage scaledImage = scaleImage(image, size.width, size.height);
        // If the soft map was cleared, a fresh map replaces it; the sizes it held are gone by then
        // anyway.
        Map<Dimension, BufferedImage> map = SoftReference.dereference(myScaledMap.get(url));
        if (map == null) {
          map = new HashMap<>();
          myScaledMap.put(url, new SoftReference<>(map));
        }
        map.put(size, scaledImage);
        result.put(Pair.create(url, size), scaledImage);
      }
    }

    return result;
  }

  /**
   * Moves hits out of the input through iterator.remove, so the collection passed in must support
   * removal. A URL ending in .svg is always answered with the scaled default avatar and is never
   * looked up or loaded.
   */
  private void fillScaledImagesFromCache(@NotNull Collection<Pair<String, Dimension>> urlAndSizePairs, @NotNull Map<Pair<String, Dimension>, BufferedImage> result) {
    for (Iterator<Pair<String, Dimension>> iterator = urlAndSizePairs.iterator(); iterator.hasNext(); ) {
      Pair<String, Dimension> pair = iterator.next();
      String url = pair.getFirst();
      Dimension size = pair.getSecond();
      if (url.endsWith(".svg")) {
        result.put(Pair.create(url, size), getDefaultAvatar(size.width, size.height));
        iterator.remove();
      }
      else {
        Map<Dimension, BufferedImage> map = SoftReference.dereference(myScaledMap.get(url));
        BufferedImage scaledImage = map == null ? null : map.get(size);
        if (scaledImage != null) {
          result.put(Pair.create(url, size), scaledImage);
          iterator.remove();
        }
      }
    }
  }

  /**
   * Duplicate URLs are collapsed into a set. Cache hits are taken first, and only the rest are
   * downloaded. Failed downloads are not cached, so they are tried again on the next call.
   */
  @NotNull
  private Map<String, BufferedImage> loadImages(@NotNull Collection<String> urls) {
    if (urls.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, BufferedImage> result = new HashMap<>();

    Set<String> urlSet = new HashSet<>(urls);
    for (Iterator<String> iterator = urlSet.iterator(); iterator.hasNext();) {
      String url = iterator.next();
      BufferedImage image = SoftReference.dereference(myMap.get(url));
      if (image != null) {
        result.put(url, image);
        iterator.remove();
      }
    }

    if (urlSet.isEmpty()) {
      return result;
    }

    Map<String, BufferedImage> loadedImages = doLoadImages(urlSet);
    result.putAll(loadedImages);
    for (Entry<String, BufferedImage> entry : loadedImages.entrySet()) {
      myMap.put(entry.getKey(), new SoftReference<>(entry.getValue()));
    }

    return result;
  }

  /**
   * A single URL is loaded on the calling thread. Larger sets are dealt round-robin into chunks
   * that load in parallel; for 5 URLs the chunks hold items 0 and 3, 1 and 4, and 2.
   */
  @NotNull
  private Map<String, BufferedImage> doLoadImages(@NotNull Collection<String> urls) {
    if (urls.isEmpty()) {
      return Collections.emptyMap();
    }
    if (urls.size() == 1) {
      String url = urls.iterator().next();
      BufferedImage image = doLoadImage(url);
      return image == null ? Collections.emptyMap() : Collections.singletonMap(url, image);
    }

    int maxChunksCount = 3;

    List<List<String>> chunks = new ArrayList<>();
    // Only min(3, size) lists are made. With 2 URLs, i % 3 reaches just 0 and 1, so no chunk is
    // ever empty or out of range.
    for (int i = 0; i < Math.min(maxChunksCount, urls.size()); i++) {
      chunks.add(new ArrayList<>());
    }
    int i = 0;
    for (String url : urls) {
      chunks.get(i % maxChunksCount).add(url);
      i++;
    }

    List<Future<Map<String, BufferedImage>>> futures = doLoadImagesInParallelThreads(chunks);

    Map<String, BufferedImage> result = new HashMap<>();
    for (Future<Map<String, BufferedImage>> future : futures) {
      Map<String, BufferedImage> map;
      try {
        map = future.get();
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.debug(e);
        return Collections.emptyMap();
      }
      if (map != null) {
        result.putAll(map);
      }
    }
    return result;
  }

  /**
   * Submits one pooled task per chunk and returns the futures without waiting. Each task keeps
   * only the images that were read successfully.
   */
  @NotNull
  private List<Future<Map<String, BufferedImage>>> doLoadImagesInParallelThreads(@NotNull List<List<String>> chunks) {
    List<Future<Map<String, BufferedImage>>> futures = new ArrayList<>();
    for (final List<String> chunk : chunks) {
      Future<Map<String, BufferedImage>> future = Util.executeOnPooledThread(() -> {
        Map<String, BufferedImage> map = new HashMap<>();
        for (String url : chunk) {
          BufferedImage image = doLoadImage(url);
          if (image != null) {
            map.put(url, image);
          }
        }
        return map;
      });
      futures.add(future);
    }
    return futures;
  }

  /**
   * A malformed URL or a failed redirect resolution gives null. ImageIO.read runs with the private
   * context loader so the SVG plugin can resolve its classes. It yields null when no reader
   * accepts the data; errors are logged and also give null. The Ref carries the image out of the
   * lambda.
   */
  @Nullable
  private BufferedImage doLoadImage(@NotNull String urlStr) {
    URL url;
    try {
      url = Util.resolveRedirect(new URL(urlStr));
    }
    catch (Throwable t) {
      LOG.debug(t);
      return null;
    }

    Ref<BufferedImage> ref = Ref.create();
    doWithOurClassLoader(() -> {
      try {
        ref.set(ImageIO.read(url));
      } catch (Throwable t) {
        LOG.debug(t);
      }
    });

    return ref.get();
  }

  /**
   * Never returns null. If the bundled image can't be read, it falls back to a blank RGB image of
   * the requested size, which is black because new pixels are zero.
   */
  @NotNull
  public BufferedImage getDefaultAvatar(int width, int height) {
    BufferedImage avatar = doGetDefaultAvatar(width, height);
    return avatar != null ? avatar : new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  /**
   * Two threads missing the same size at once may both scale the image; the last put wins.
   */
  @Nullable
  private BufferedImage doGetDefaultAvatar(int width, int height) {
    Dimension key = new Dimension(width, height);
    BufferedImage im = myDefaultAvatarsMap.get(key);
    if (im != null) return im;
    BufferedImage defaultAvatar = getDefaultAvatar();
    if (defaultAvatar == null) return null;
    im = scaleImage(defaultAvatar, width, height);
    myDefaultAvatarsMap.put(key, im);
    return im;
  }

  /**
   * Example, 200x100 to 32x32: the first pass halves to 100x50, the second to 50x25. The third
   * halves to 25x12, which is below target on both sides, so h1 = 12*32/25 = 15 fits and the image
   * is drawn at 32x15, ending the loop. The do-while always draws at least once, so an image
   * already the target size is still copied. Opaque sources become TYPE_INT_RGB and all others
   * TYPE_INT_ARGB.
   */
  @NotNull
  private BufferedImage scaleImage(@NotNull BufferedImage img, int targetWidth, int targetHeight) {
    // halves the image step by step, then fits it into the target size keeping the aspect ratio
    int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
    BufferedImage result = img;
    int w = img.getWidth();
    int h = img.getHeight();
    do {
      if (w > targetWidth || h > targetHeight) {
        w /= 2;
        h /= 2;
      }
      if (w < targetWidth && h < targetHeight) {
        // w1 fits the height to the target and h1 fits the width; the branch keeps whichever one
        // stays inside both limits.
        int w1 = (int) ((double) w * targetHeight / h);
        int h1 = (int) ((double) h * targetWidth / w);
        if (h1 <= targetHeight) {
          w = targetWidth;
          h = h1;
        }
        else {
          w = w1;
          h = targetHeight;
        }
      }
      BufferedImage tmp = UIUtil.createImage(w, h, type);
      Graphics2D g = tmp.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.drawImage(result, 0, 0, w, h, null);
      g.dispose();

      result = tmp;
    } while (w > targetWidth || h > targetHeight);

    return result;
  }

  /**
   * An IOException is logged as an error and gives null without storing anything, so the next call
   * tries again.
   */
  @Nullable
  private BufferedImage getDefaultAvatar() {
    synchronized (ourDefaultAvatarLock) {
      if (ourDefaultAvatar != null) return ourDefaultAvatar;
      try {
        ourDefaultAvatar = ImageIO.read(getClass().getResourceAsStream("/icons/default_avatar.png"));
      }
      catch (IOException e) {
        LOG.error(e);
        return null;
      }
      return ourDefaultAvatar;
    }
  }

  /**
   * Kept as a string so the class is resolved at run time through ourClassLoader instead of being
   * linked with this class's own loader.
   */
  private static final String SVG_IMAGE_READER_SPI_CLASS = "com.twelvemonkeys.imageio.plugins.svg.SVGImageReaderSpi";

  /**
   * Every class is first loaded by the delegate, which fails with ClassNotFoundException if it
   * doesn't exist. Names under the two plugin prefixes are then defined again in this loader from
   * the same bytecode, so the classes they reference also resolve here. All other classes, and
   * every resource, come from the delegate.
   */
  private static class OurClassLoader extends ClassLoader {
    private static final ClassLoader ourDelegate = AvatarsCache.class.getClassLoader();

    @Override
    @NotNull
    public Class<?> loadClass(@NotNull String name) throws ClassNotFoundException {
      Class<?> delegateClass = ourDelegate.loadClass(name);

      if (name.startsWith("com.twelvemonkeys.") ||  // ImageIO provider
          name.startsWith("org.apache.batik.")) {      // and the library it uses
        return loadClassSelf(name, delegateClass);
      }

      return delegateClass;
    }

    /**
     * Synchronized and checked with findLoadedClass first, because defining the same name twice in
     * one loader fails.
     */
    @NotNull
    private synchronized Class<?> loadClassSelf(@NotNull String name, @NotNull Class<?> delegateClass) throws ClassNotFoundException {
      // check class is loaded by our classloader
      Class<?> selfClass = findLoadedClass(name);
      if (selfClass != null) {
        return selfClass;
      }

      // The bytecode is read through the delegate's resources; a missing .class file becomes
      // ClassNotFoundException.
      try (InputStream stream = getResourceAsStream(name.replace(".", "/") + ".class")) {
        if (stream == null) {
          throw new ClassNotFoundException();
        }

        // set package
        int i = name.lastIndexOf('.');
        // The package is defined here with the delegate package's specification and implementation
        // attributes. If it already exists, definePackage throws IllegalArgumentException, which
        // is ignored.
        if (i > 0) {
          String packageName = name.substring(0, i);
          Package selfPackage = getPackage(packageName);
          if (selfPackage == null) {
            Package delegatePackage = delegateClass.getPackage();
            try {
              definePackage(packageName, 
                            delegatePackage.getSpecificationTitle(),
                            delegatePackage.getSpecificationVersion(),
                            delegatePackage.getSpecificationVendor(),
                            delegatePackage.getImplementationTitle(),
                            delegatePackage.getImplementationVersion(),
                            delegatePackage.getImplementationVendor(),
                            null);
            }
            catch (IllegalArgumentException e) {
              // ignore
            }
          }
        }

        byte[] bytes = toByteArray(stream);
        return defineClass(name, bytes, 0, bytes.length);
      }
      catch (IOException e) {
        throw new ClassNotFoundException("", e);
      }
    }

    @NotNull
    private static byte[] toByteArray(@NotNull InputStream input) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      int len;
      // read returns -1 at end of stream, which ends the loop.
      while ((len = input.read(buffer)) > 0) {
        output.write(buffer, 0, len);
      }

      return output.toByteArray();
    }

    @Override
    @Nullable
    public URL getResource(@NotNull String name) {
      return ourDelegate.getResource(name);
    }

    @Override
    @NotNull
    public Enumeration<URL> getResources(@NotNull String name) throws IOException {
      // For this Batik service file, only the delegate's first match is returned, so at most one
      // InterpreterFactory service list is seen even when the delegate would list several.
      if (name.equals("META-INF/services/org.apache.batik.script.InterpreterFactory")) { // at most one InterpreterFactory service file
        URL url = getResource(name);
        return url == null ? Collections.emptyEnumeration() : new SingleEnumeration<>(url);
      }

      return ourDelegate.getResources(name);
    }

    @Override
    @Nullable
    public InputStream getResourceAsStream(@NotNull String name) {
      return ourDelegate.getResourceAsStream(name);
    }
  }

  /**
   * Body run by doWithOurClassLoader. It declares no checked exceptions, so each caller catches
   * its own failures.
   */
  private interface Action {
    void doIt();
  }

  /**
   * Yields its one value, then throws NoSuchElementException on any later call.
   */
  private static class SingleEnumeration<T> implements Enumeration<T> {
    private final T myValue;
    private boolean myHasMore = true;

    SingleEnumeration(T value) {
      myValue = value;
    }

    @Override
    public boolean hasMoreElements() {
      return myHasMore;
    }

    @Override
    public T nextElement() {
      if (myHasMore) {
        myHasMore = false;
        return myValue;
      }
      throw new NoSuchElementException();
    }
  }
}
