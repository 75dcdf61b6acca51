/*
 * Collects the files under a path, keeps those accepted by the optional URI filter, sorts them by
 * path, and validates them with one of three drivers. All three share one printer strategy, one
 * issue filter and one transformation strategy. Each driver calls begin on the printer, runs its
 * tasks, then calls end and transform. processParallelUri gives each URI its own ProcessUriTask.
 * processParallelResource creates every resource up front in one shared resource set for pooled
 * ProcessResourceTasks. processSerialResource runs one resource at a time in bundles of 100, with
 * a per-file timeout. transformationStrategy has no default, so it must be set before any process
 * method.
 */
package com.telroria.tvdcc.process;

import com.google.common.base.Predicate;
import com.google.inject.Injector;
import com.telroria.oracle.sqlplus.SQLPLUSStandaloneSetup;
import com.telroria.tvdcc.printer.IssuePrinterStrategy;
import com.telroria.tvdcc.printer.SystemOutIssuePrinterStrategy;
import com.telroria.tvdcc.transform.TransformationStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.mwe.NameBasedFilter;
import org.eclipse.xtext.mwe.UriFilter;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.validation.IResourceValidator;

public class SQLPLUSReader {

	private SQLPLUSStandaloneSetup setup = new SQLPLUSStandaloneSetup();
	private Injector plusInjector = setup.createInjectorAndDoEMFRegistration();
	private String path;
	private UriFilter uriFilter;
	private IssuePrinterStrategy issuePrinterStrategy = new SystemOutIssuePrinterStrategy();
	private TransformationStrategy transformationStrategy;
	private IssueFilter issueFilter = new IssueFilter();
	/**
	 * Kept as a string and forwarded to the setup and to each ProcessUriTask.
	 */
	private String honorNosonarMarker = "true";

	/**
	 * Used as the registry key when looking up the resource service provider that supplies the
	 * validator.
	 */
	public static URI SQL_URI = URI.createURI("dummy:/example.sql");
	public static URI PLSQL_URI = URI.createURI("dummy:/example.plsql");
	public static String SQL_EXTENSION = "sql";

	public UriFilter getUriFilter() {
		return uriFilter;
	}

	public void setUriFilter(UriFilter uriFilter) {
		this.uriFilter = uriFilter;
	}

	/**
	 * Replaces any UriFilter set earlier with a NameBasedFilter built from the given regular
	 * expression.
	 */
	public void setFilter(String filter) {
		NameBasedFilter nameBasedFilter = new NameBasedFilter();
		nameBasedFilter.setRegularExpression(filter);
		this.uriFilter = nameBasedFilter;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getHonorNosonarMarker() {
		return honorNosonarMarker;
	}

	public void setHonorNosonarMarker(String honorNosonarMarker) {
		this.honorNosonarMarker = honorNosonarMarker;
	}

	/**
	 * Recurses depth-first and applies the predicate only to files, never to directories.
	 * listFiles returns null for a non-directory or unreadable path, which yields an empty list;
	 * the process methods then still call begin, end and transform.
	 */
	protected List<URI> traverseDir(File file, Predicate<URI> isValidPredicate) {
		List<URI> result = new ArrayList<URI>();
		File[] files = file.listFiles();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				result.addAll(traverseDir(f, isValidPredicate));
			} else {
				URI uri = URI.createFileURI(f.getAbsolutePath());
				if (isValidPredicate.apply(uri)) {
					result.add(uri);
				}
			}
		}
		return result;
	}

	public IssuePrinterStrategy getIssuePrinterStrategy() {
		return issuePrinterStrategy;
	}

	public void setIssuePrinterStrategy(IssuePrinterStrategy strategy) {
		this.issuePrinterStrategy = strategy;
	}

	public TransformationStrategy getTransformationStrategy() {
		return transformationStrategy;
	}

	public void setTransformationStrategy(TransformationStrategy transformationStrategy) {
		this.transformationStrategy = transformationStrategy;
	}

	/**
	 * The single IssueFilter instance is handed to every task, so guideline lists set here apply
	 * to all files.
	 */
	public void setCheckGuidelineList(String checkGuidelineList) {
		issueFilter.setCheckGuidelineList(checkGuidelineList);
	}

	public void setSkipGuidelineList(String skipGuidelineList) {
		issueFilter.setSkipGuidelineList(skipGuidelineList);
	}

	/**
	 * Each task builds its own injector and resource set, so tasks share no EMF state.
	 */
	public void processParallelUri(Integer threads) {
		setup.setHonorNosonarMarker(honorNosonarMarker);
		issuePrinterStrategy.begin();
		List<URI> pathUris = traverseDir(new File(getPath()), new Predicate<URI>() {
			@Override
			public boolean apply(URI input) {
				// With no filter set every file is accepted.
				boolean result = true;
				if (getUriFilter() != null) {
					result = getUriFilter().matches(input);
				}
				return result;
			}
		});
		/* Use a determinate order of file checks. */
		Collections.sort(pathUris, new Comparator<URI>() {
			@Override
			public int compare(URI left, URI right) {
				// Case is ignored, so "/a/B.sql" sorts before "/a/c.sql".
				return left.path().compareToIgnoreCase(right.path());
			}
		});
		List<ProcessUriTask> tasks = new ArrayList<ProcessUriTask>(pathUris.size());
		for (URI uri : pathUris) {
			ProcessUriTask task = new ProcessUriTask();
			task.setHonorNosonarMarker(honorNosonarMarker);
			task.setIssueFilter(issueFilter);
			task.setIssuePrinterStrategy(issuePrinterStrategy);
			task.setUri(uri);
			tasks.add(task);
		}
		// Core and maximum size are both threads and the queue is unbounded, so at most threads
		// files are checked at once while the rest wait.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());
		try {
			// Waits up to 24 hours and cancels any unfinished tasks. An interrupt is swallowed and
			// reporting still ends normally. Task exceptions stay inside the discarded futures.
			executor.invokeAll(tasks, 24L, TimeUnit.HOURS);
		} catch (InterruptedException e1) {
			// ignore.
		}
		executor.shutdown();
		issuePrinterStrategy.end();
		transformationStrategy.transform();
	}

	/**
	 * The validator is fetched once and shared by all tasks, and all resources live in one
	 * resource set.
	 */
	public void processParallelResource(Integer threads) {
		setup.setHonorNosonarMarker(honorNosonarMarker);
		ResourceSet resourceSet = plusInjector.getInstance(XtextResourceSet.class);
		issuePrinterStrategy.begin();
		IResourceServiceProvider provider = IResourceServiceProvider.Registry.INSTANCE.getResourceServiceProvider(SQLPLUSReader.SQL_URI);
		IResourceValidator validator = provider != null ? provider.getResourceValidator() : null;
		List<URI> pathUris = traverseDir(new File(getPath()), new Predicate<URI>() {
			@Override
			public boolean apply(URI input) {
				boolean result = true;
				if (getUriFilter() != null) {
					result = getUriFilter().matches(input);
				}
				return result;
			}
		});
		/* Use a determinate order of file checks. */
		Collections.sort(pathUris, new Comparator<URI>() {
			@Override
			public int compare(URI left, URI right) {
				return left.path().compareToIgnoreCase(right.path());
			}
		});
		List<ProcessResourceTask> tasks = new ArrayList<ProcessResourceTask>(pathUris.size());
		for (URI uri : pathUris) {
			resourceSet.createResource(uri);
			// The resource is fetched without loading; each task loads its own on a pool thread.
			Resource resource = resourceSet.getResource(uri, false);
			ProcessResourceTask task = new ProcessResourceTask();
			task.setResource(resource);
			task.setIssueFilter(issueFilter);
			task.setIssuePrinterStrategy(issuePrinterStrategy);
			task.setValidator(validator);
			tasks.add(task);
		}
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		try {
			executor.invokeAll(tasks, 24L, TimeUnit.HOURS);
		} catch (InterruptedException e1) {
			// ignore.
		}
		executor.shutdown();
		issuePrinterStrategy.end();
		transformationStrategy.transform();
	}

	// Process a small subset of resources at a time.
	// At the same time, allow to interrupt validation of a resource
	// if it takes more than the defined timeout time.
	public void processSerialResource(int timeoutSeconds) {
		// The provider is not null-checked here, unlike processParallelResource.
		setup.setHonorNosonarMarker(honorNosonarMarker);
		ResourceSet resourceSet = plusInjector.getInstance(XtextResourceSet.class);
		issuePrinterStrategy.begin();
		IResourceServiceProvider provider = IResourceServiceProvider.Registry.INSTANCE.getResourceServiceProvider(SQLPLUSReader.SQL_URI);
		IResourceValidator validator = provider.getResourceValidator();
		List<URI> pathUris = traverseDir(new File(getPath()), new Predicate<URI>() {
			@Override
			public boolean apply(URI input) {
				boolean result = true;
				if (getUriFilter() != null) {
					result = getUriFilter().matches(input);
				}
				return result;
			}
		});
		/* Use a determinate order of file checks. */
		Collections.sort(pathUris, new Comparator<URI>() {
			@Override
			public int compare(URI left, URI right) {
				return left.path().compareToIgnoreCase(right.path());
			}
		});
		final int bundleSize = 100;
		// Ceiling division: 250 files give (250 + 99) / 100 = 3 bundles of 100, 100 and 50.
		final int bundles = (pathUris.size() + bundleSize - 1) / bundleSize;
		for (int i = 0; i < bundles; i++) {
			// A HashSet loses the sorted order, which is why the resources are sorted again below.
			Set<URI> bundleUris = new HashSet<URI>(bundleSize);
			for (int j = 0; (j < bundleSize) && (i * bundleSize + j < pathUris.size()); j++) {
				bundleUris.add(pathUris.get(i * bundleSize + j));
			}
			// Drops the previous bundle's resources, so the set holds at most 100 at a time.
			resourceSet.getResources().clear();
			for (URI uri : bundleUris) {
				resourceSet.createResource(uri);
			}
			Resource[] resources = resourceSet.getResources().toArray(new Resource[resourceSet.getResources().size()]);
			Arrays.sort(resources, new Comparator<Resource>() {
				@Override
				public int compare(Resource left, Resource right) {
					return left.getURI().path().compareToIgnoreCase(right.getURI().path());
				}
			});
			for (Resource resource : resources) {
				// A fresh executor is created for each resource and shut down after that resource
				// alone.
				CheckerThreadPoolExecutor executor = new CheckerThreadPoolExecutor(1);
				ProcessResourceTask task = new ProcessResourceTask();
				task.setIssueFilter(issueFilter);
				task.setIssuePrinterStrategy(issuePrinterStrategy);
				task.setResource(resource);
				task.setValidator(validator);
				task.setTimeoutSeconds(timeoutSeconds);
				List<ProcessResourceTask> tasks = new ArrayList<ProcessResourceTask>(1);
				tasks.add(task);
				List<Future<Integer>> futures = null;
				try {
					// A task still running after timeoutSeconds is cancelled by invokeAll.
					futures = executor.invokeAll(tasks, timeoutSeconds, TimeUnit.SECONDS);
				} catch (InterruptedException e1) {
					// ignore.
				}
				executor.shutdown();
				// A cancelled future means the task timed out, so stopGracefully reports the
				// timeout and ends the resource unless call already did. futures stays null if the
				// wait was interrupted.
				if ((futures != null) && futures.get(0).isCancelled()) {
					task.stopGracefully();
				}
				tasks.clear();
				task = null;
				futures = null;
				// break leaves only the current bundle. Later bundles still create their
				// resources, but each task returns at its own license check without printing.
				if (getIssuePrinterStrategy().isLicenseLimit()) {
					break;
				}
			}
		}
		// Runs even after the license limit stops validation, so the printer and the
		// transformation always finish.
		issuePrinterStrategy.end();
		transformationStrategy.transform();
	}

}
