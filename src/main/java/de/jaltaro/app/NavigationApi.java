/*
 * Returns the items of one folder or view for any api object. A JaltaRoApi is called directly. Any
 * other object gets the raw JSON through BackupEngineV3, decrypts each entry with
 * VaultCrypto.openItem by reflection and builds CloudItem objects. If anything on that path
 * throws, the object's own listItems(String, SecretKeySpec, String) is tried. Only if that also
 * fails is the first error reported.
 */
package de.jaltaro.app;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NavigationApi {
    private NavigationApi() {}

    /**
     * A JaltaRoApi is called directly. Any other api object has its listing fetched and
     * decrypted through reflection.
     */
    public static List listItems(Object api, String folderId, SecretKeySpec key, String view) {
        if (api instanceof JaltaRoApi) return ((JaltaRoApi) api).listItems(folderId, key, view);
        try {
            // The "active" view lists the children of folderId, with null or empty meaning "root".
            // Any other view goes to the view path, for example "trash" becomes
            // /api/v1/items/view/trash.
            final String path = "active".equals(view)
                    ? "/api/v1/items/children/" + (folderId != null && !folderId.isEmpty() ? folderId : "root")
                    : "/api/v1/items/view/" + view;
            JSONArray items = BackupEngineV3.requestJsonWithApi(api, path, "GET", null).getJSONArray("items");
            List<Object> result = new ArrayList<>(items.length());
            final Class<?> vaultClass = Class.forName("de.jaltaro.app.VaultCrypto");
            final Object vault = vaultClass.getField("INSTANCE").get(null);
            // The first public openItem with three parameters is used, whatever its parameter
            // types.
            final Method openItem = findMethod(vaultClass, "openItem", 3);
            // CloudItem is built through its 12-argument constructor.
            Constructor<?> constructor = null;
            for (Constructor<?> candidate : Class.forName("de.jaltaro.app.CloudItem").getConstructors()) {
                // The first 12-parameter constructor in the getConstructors() order is used; the
                // argument order below must match its parameters.
                if (candidate.getParameterTypes().length == 12) { constructor = candidate; break; }
            }
            if (constructor == null) throw new IllegalStateException("CloudItem-Konstruktor fehlt.");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A missing encryptedName or encryptedMetadata throws JSONException, which
                // abandons the whole listing and leads to the fallback.
                Object material = openItem.invoke(vault, key,
                        item.getJSONObject("encryptedName"), item.getJSONObject("encryptedMetadata"));
                String resultKind = item.getString("kind");
                String resultName = String.valueOf(call(material, "getName"));
                JSONObject metadata = (JSONObject) call(material, "getMetadata");
                // Without a mime entry in the decrypted metadata, a folder gets "folder" and
                // anything else gets application/octet-stream.
                String resultMime = metadata.optString("mime", "folder".equals(resultKind) ? "folder" : "application/octet-stream");
                String resultParent = item.optString("parentId", "");
                // A missing or blank parentId becomes null, not an empty string.
                if (resultParent.trim().isEmpty()) resultParent = null;
                result.add(constructor.newInstance(item.getString("id"), resultParent, resultKind, resultName,
                        resultMime, metadata, item.optLong("totalSize", 0), item.optBoolean("favorite"),
                        item.optLong("updatedAt", 0), item.optInt("chunkCount", 0),
                        call(material, "getItemKey"),
                        call(material, "getNoncePrefix")));
            }
            return result;
        } catch (Exception exception) {
            try {
                return (List) api.getClass().getMethod("listItems",
                        String.class, SecretKeySpec.class, String.class)
                        .invoke(api, folderId, key, view);
            } catch (Exception fallbackException) {
                // When the first failure wrapped a RuntimeException, such as one thrown inside
                // openItem through invoke, that cause is rethrown as it is. Otherwise the failure
                // is wrapped with a readable message.
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new IllegalStateException("Ordner konnte nicht geöffnet werden: " + safe(exception), exception);
            }
        }
    }

    /**
     * Calls a public method that takes no arguments; any exception thrown inside it arrives
     * wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) return method;
        }
        throw new IllegalStateException(name + " fehlt.");
    }
    private static String safe(Throwable throwable) {
        String value = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, so
        // the user message is never empty.
        return value == null || value.trim().isEmpty() ? throwable.getClass().getSimpleName() : value;
    }
}
