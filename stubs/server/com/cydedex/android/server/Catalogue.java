// Test-side stand-in for the market server: the catalogue it answers from (catalogue.json beside it).
package com.cydedex.android.server;

import android.liqu.market.model.Push;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Catalogue {

    static class Tag {
        String id;
        String name;
    }

    static class Category {
        String id;
        /** rj software, yx games */
        String kind;
        String name;
        List<String> tags;
    }

    static class Version {
        int code;
        String name;
        /** HTML shown as the update notes. */
        String feature;
    }

    static class AppEntry {
        long id;
        String pkg;
        String name;
        String kind;
        String category;
        List<String> tags;
        String summary;
        String description;
        String developer;
        boolean official;
        boolean online;
        long downloads;
        int growth;
        String hot;
        long date;
        int screenshots;
        boolean landscape;
        /** Oldest first; the last one is what the market offers. */
        List<Version> versions;

        Version newest() {
            return versions.get(versions.size() - 1);
        }

        Version version(int code) {
            for (Version v : versions) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    static class ArticleEntry {
        String id;
        String title;
        String time;
        String views;
        String comments;
        List<Long> apps;
        List<String> keywords;
        List<String> paragraphs;
        int images;
    }

    static class Topic {
        String id;
        String name;
        String description;
        List<Long> apps;
    }

    static class Self {
        String pkg;
        int versionCode;
        boolean force;
        String message;
    }

    String host;
    List<Tag> tags;
    List<Category> categories;
    List<AppEntry> apps;
    List<ArticleEntry> articles;
    List<Topic> topics;
    Self self;
    List<Push> pushes;
    ArrayList<String> browserDownPaths;

    static Catalogue load() {
        try (Reader reader = new InputStreamReader(
                Catalogue.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Catalogue.class);
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json not readable", e);
        }
    }

    Tag tag(String id) {
        for (Tag t : tags) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    Category category(String id) {
        for (Category c : categories) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    AppEntry app(long id) {
        for (AppEntry a : apps) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    AppEntry app(String pkg) {
        for (AppEntry a : apps) {
            if (a.pkg.equals(pkg)) {
                return a;
            }
        }
        return null;
    }

    ArticleEntry article(String id) {
        for (ArticleEntry a : articles) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    Topic topic(String id) {
        for (Topic t : topics) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
