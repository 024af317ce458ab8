/*
 * Walks a directory tree for DirectoryWatcher, registering each directory (the start directory
 * included) before its entries are visited, and continues through the whole tree.
 */
package com.pellenor.dragonfly2.sdk;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class DirectoryVisitor extends SimpleFileVisitor {
    final DirectoryWatcher watcher;

    DirectoryVisitor(DirectoryWatcher watcher) {
        this.watcher = watcher;
    }

    public FileVisitResult visitDirectory(Path dir, BasicFileAttributes attributes) {
        watcher.registerDirectory(dir);
        return FileVisitResult.CONTINUE;
    }

    /**
     * The raw SimpleFileVisitor type makes the parameter an Object, so it is cast to Path here.
     */
    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attributes) {
        return this.visitDirectory((Path) dir, attributes);
    }
}
